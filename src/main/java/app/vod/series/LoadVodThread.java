/*
 * Rebuilds the series grid on a worker thread. It wraps the shared static vod list under the
 * current category name and hands that map to VodMovieFactory to build Movie objects. It then
 * posts every adapter change through the fragment's handler, so the changes run on that handler's
 * thread in order: clear, one add per kept movie, then rebind the grid. The fragment's handler,
 * rowsAdapter, selectedMenus, gridState and sessionManager must all be set before start() is
 * called.
 */
package app.vod.series;

import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;

import app.elbelix.SetupGridFragment;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.solrorio.tuner.vod.series.SeriesActivity;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LoadVodThread extends Thread {
  public final MacPortalFragment fragment;

  public LoadVodThread(MacPortalFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public final void run() {

    String categoryName = SeriesActivity.categoryName;
    ArrayList<String> categoryList = new ArrayList<String>();
    HashMap vodDetails = new HashMap();
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.enableComplexMapKeySerialization();
    gsonBuilder.disableHtmlEscaping();
    gsonBuilder.setLenient();
    gsonBuilder.serializeNulls();
    gsonBuilder.create();

    // Get the vods from the MacPortalFragment
    ArrayList vods = MacPortalFragment.vods;

    // Add the vods to the vodDetails map with the category name as the key
    if (vods.size() > 0) {
      vodDetails.put(categoryName, vods);
    }

    // The factory's static category names and details are overwritten, so only the current
    // category is known to it. With an empty vod list the map passed in is empty.
    VodMovieFactory.categoryNames = new String[]{categoryName};
    VodMovieFactory.vodDetails = vodDetails;
    List movies = VodMovieFactory.buildMoviesFromVodDetails(categoryName, this.fragment.host);
    this.fragment.handler.post(new Runnable() {
      @Override
      public final void run() {
        LoadVodThread.this.fragment.rowsAdapter.clear();
      }
    });
    final ArrayList selectedMenus = this.fragment.selectedMenus;
    int i;
    // With no menu selected, every movie is added. Otherwise only the Watchlist label is handled:
    // movies are kept when isMarkedHidden returns true for their id. Any other selected label,
    // such as Continue Watching, leaves the grid cleared and empty.
    if (selectedMenus.size() == 0) {
      for (i = 0; i < movies.size(); ++i) {
        // movie is final and declared inside the loop, so each posted runnable adds its own item
        // and not the last one.
        final Movie movie = (Movie) movies.get(i);
        this.fragment.handler.post(new Runnable() {
          @Override
          public final void run() {
            LoadVodThread.this.fragment.rowsAdapter.add(movie);
          }
        });
      }
    } else {
      for (i = 0; i < movies.size(); ++i) {
        if (selectedMenus.contains("Watchlist")) {
          final Movie movie = (Movie) movies.get(i);
          if (this.fragment.sessionManager.isMarkedHidden(movie.getId())) {
            this.fragment.handler.post(new Runnable() {
              @Override
              public final void run() {
                LoadVodThread.this.fragment.rowsAdapter.add(movie);
              }
            });
          }
        }
      }
    }

    this.fragment.handler.post(new Runnable() {
      @Override
      public final void run() {
        MacPortalFragment fragment = LoadVodThread.this.fragment;
        SetupGridFragment gridState = fragment.gridState;
        // The refreshed adapter is stored on the grid state before rebinding. The rebind only runs
        // once the grid view holder exists, and a stored selectedPosition of -1 means there is no
        // selection to restore.
        ArrayObjectAdapter adapter =
            (ArrayObjectAdapter) (gridState.adapter = fragment.rowsAdapter);
        VerticalGridPresenter.ViewHolder gridViewHolder = gridState.gridViewHolder;
        if (gridViewHolder != null) {
          gridState.gridPresenter.onBindViewHolder(gridViewHolder, adapter);
          int selectedPosition = gridState.selectedPosition;
          if (selectedPosition != -1) {
            gridState.gridViewHolder.getGridView().setSelectedPosition(selectedPosition);
          }
        }
      }
    });
  }
}
