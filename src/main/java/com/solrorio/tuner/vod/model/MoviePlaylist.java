/*
 * Steps through an ordered list of movies with a cursor that starts at -1, so the first next()
 * returns the first movie.
 */
package com.solrorio.tuner.vod.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MoviePlaylist implements Serializable{

  private List<Movie> playlist = new ArrayList<>();
  private int currentPosition = -1;

  public void addMovie(Movie movie)
  {
    playlist.add(movie);
  }

  public List<Movie> getPlaylist() {
    return playlist;
  }

  public Movie next()
  {
    // Past the last movie this returns null and leaves the cursor where it is.
    if(currentPosition + 1 < size())
    {
      currentPosition = currentPosition + 1;
      return playlist.get(currentPosition);
    }
    else
    {
      return null;
    }
  }

  public Movie previous()
  {
    // At index 0 or below this returns null and leaves the cursor unchanged.
    if(currentPosition - 1 >= 0)
    {
      currentPosition = currentPosition - 1;
      return playlist.get(currentPosition);
    }
    else
    {
      return null;
    }
  }

  /**
   * The value is not range-checked, so keep it between -1 and size(); otherwise previous() can
   * step to an index that get rejects.
   */
  public void setCurrentPosition(int position) {this.currentPosition = position;}

  public int size()
  {
    return playlist.size();
  }

}
