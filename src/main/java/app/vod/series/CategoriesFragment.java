package app.vod.series;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.z0_2;
import androidx.leanback.widget.d3_2;
import androidx.leanback.widget.e2_2;
import androidx.leanback.widget.h2_2;
import androidx.leanback.widget.l1_2;
import androidx.leanback.widget.m1_2;
import androidx.leanback.widget.z1_2;

import app.playlist.ErrorFragment;
import app.tv.cards.LivingRoomBackgroundPresenter;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.series.SeriesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Category list for series. A click opens SeriesActivity with the chosen category Movie as the
 * "category" extra.
 */
public class CategoriesFragment extends z0_2 {

   public static ErrorFragment errorDialog;
   public androidx.leanback.widget.e categoryAdapter;
   private HashMap<Integer, ArrayList<Movie>> categories =
      new HashMap<Integer, ArrayList<Movie>>();
   /**
    * Zero minutes, so 0 ms.
    */
   private static final long SEARCH_DELAY_MS = TimeUnit.MINUTES.toMillis(0);
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      p("Categories");
      if (savedInstanceState == null) {
         z();
      }
      
      d3_2 iconRowPresenter = new d3_2(true);
      iconRowPresenter.l(1);
      B(iconRowPresenter);
      LivingRoomBackgroundPresenter categoryItemPresenter =
                     new LivingRoomBackgroundPresenter<Movie>(getActivity());
      categoryAdapter = new androidx.leanback.widget.e(categoryItemPresenter);
      y = categoryAdapter;
      if (A != null) {
         z.c(A, categoryAdapter);
         if (E != -1) {
            A.c.setSelectedPosition(E);
         }
      }
      z();
      // Categories are loaded 500 ms later on the current thread's looper, after this setup has
      // finished.
      new android.os.Handler().postDelayed(
         new SeriesCategoryLoader(CategoriesFragment.this), 500);
      
      // Set on the fragment and, if z already exists, on z as well, so clicks work either way.
      CategoryClickListener clickListener = new CategoryClickListener();
      C = clickListener;
      d3_2 mGridView =
         CategoriesFragment.this.z;
      if (mGridView != null) {
          mGridView.h = clickListener;
      }

      B = new ItemSelectedListener();
   }
   
   public final class CategoryClickListener implements l1_2 {
      public CategoryClickListener() {
      }

      public void a(
         z1_2.a_2 itemViewHolder,
         Object item,
         h2_2.b_2 rowViewHolder,
         e2_2 row
      ) {
         Movie movie;
         // Items that are not Movie objects are ignored.
         if (item instanceof Movie) {
            movie = (Movie)item;

            item.toString();
            Intent intent = new Intent(getActivity(), SeriesActivity.class);
            intent.putExtra("category", movie);
            startActivity(intent);
         }
      }
   }
   
   public static final class ItemSelectedListener implements m1_2 {
      public ItemSelectedListener() {
      }
      public void a(
      z1_2.a_2 itemViewHolder,
      Object item,
      h2_2.b_2 rowViewHolder,
      Object row
      ) {
         e2_2 rowItem = (e2_2)row;
      }
   }
}
