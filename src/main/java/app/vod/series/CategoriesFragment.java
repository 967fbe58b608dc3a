/*
 * Shows a single-column grid of series categories whose adapter starts empty and is handed to a
 * SeriesCategoryLoader posted 500 ms after onCreate. Clicking a Movie item opens SeriesActivity
 * with that item as the "category" extra. Selection events are received but change nothing on
 * screen.
 */
package app.vod.series;

import android.content.Intent;
import androidx.leanback.widget.ArrayObjectAdapter;
import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;

import app.playlist.ErrorFragment;
import app.tv.cards.LivingRoomBackgroundPresenter;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.series.SeriesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class CategoriesFragment extends VerticalGridSupportFragment {

   public static ErrorFragment errorDialog;
   public ArrayObjectAdapter categoryAdapter;
   private HashMap<Integer, ArrayList<Movie>> categories =
      new HashMap<Integer, ArrayList<Movie>>();
   private static final long SEARCH_DELAY_MS = TimeUnit.MINUTES.toMillis(0);
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTitle("Categories");
      if (savedInstanceState == null) {
         prepareEntranceTransition();
      }
      
      // Large zoom focus highlight with the focus dimmer on, and a single column, so the grid
      // behaves as a vertical list of categories.
      VerticalGridPresenter iconRowPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, true);
      iconRowPresenter.setNumberOfColumns(1);
      setGridPresenter(iconRowPresenter);
      LivingRoomBackgroundPresenter categoryItemPresenter =
                     new LivingRoomBackgroundPresenter(getActivity());
      // The grid shows only what gets added to categoryAdapter after this point, and the loader
      // below receives this fragment.
      categoryAdapter = new ArrayObjectAdapter(categoryItemPresenter);
      setAdapter(categoryAdapter);
      prepareEntranceTransition();
      // The Handler is created on the main thread in onCreate, so the loader runs there 500 ms
      // later, after onCreate has returned and the adapter is attached.
      new android.os.Handler().postDelayed(
         new SeriesCategoryLoader(CategoriesFragment.this), 500);
      
      // Set on the fragment and, if the grid presenter already exists, on it as well, so clicks
      // work either way.
      CategoryClickListener clickListener = new CategoryClickListener();
      setOnItemViewClickedListener(clickListener);

      setOnItemViewSelectedListener(new ItemSelectedListener());
   }
   
   /**
    * Only Movie items react. Each category is carried as a Movie under the "category" key, the
    * same type SeriesDetailFragment reads back with getSerializableExtra.
    */
   public final class CategoryClickListener implements OnItemViewClickedListener {
      public CategoryClickListener() {
      }

      public void onItemClicked(
         Presenter.ViewHolder itemViewHolder,
         Object item,
         RowPresenter.ViewHolder rowViewHolder,
         Row row
      ) {
         Movie movie;
         if (item instanceof Movie) {
            movie = (Movie)item;

            Intent intent = new Intent(getActivity(), SeriesActivity.class);
            intent.putExtra("category", movie);
            startActivity(intent);
         }
      }
   }
   
   /**
    * Casts the row to a local and does nothing else, so selecting a category has no effect.
    */
   public static final class ItemSelectedListener implements OnItemViewSelectedListener {
      public ItemSelectedListener() {
      }
      public void onItemSelected(
      Presenter.ViewHolder itemViewHolder,
      Object item,
      RowPresenter.ViewHolder rowViewHolder,
      Row row
      ) {
         Row rowItem = (Row)row;
      }
   }
}
