/*
 * Dialog button handler that clears the stored position for one movie's id, asks the fragment to
 * refresh episode progress, and dismisses the dialog.
 */
package app.vod.series;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.model.Movie;

public final class MarkUnwatchedListener implements DialogInterface.OnClickListener {
   public final SeriesDetailFragment fragment;
   public final Movie movie;

   public MarkUnwatchedListener(SeriesDetailFragment fragment, Movie movie) {
      this.fragment = fragment;
      this.movie = movie;
   }

   public void onClick(DialogInterface dialog, int which) {
      SeriesDetailFragment fragment = this.fragment;
      Movie movie = this.movie;
      fragment.favoritesManager.clearPosition(movie.getId());
      // refreshWatchProgress posts its pass 100 ms later, so the pass reads the store after the
      // clear above.
      fragment.refreshWatchProgress();
      dialog.dismiss();
   }
}
