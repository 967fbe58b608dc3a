package app.vod.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.z0_2;
import androidx.leanback.widget.d3_2;
import androidx.leanback.widget.e2_2;
import androidx.leanback.widget.h2_2;
import androidx.leanback.widget.l1_2;
import androidx.leanback.widget.m1_2;
import androidx.leanback.widget.z1_2;

import app.tv.cards.LivingRoomBackgroundPresenter;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.movies.MovieActivity;
import playlist.ErrorFragment;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Leanback browse screen of VOD categories. Choosing a category card opens MovieActivity for it.
 */
public class MoviesFragment extends z0_2 {
    public androidx.leanback.widget.e rowsAdapter;

    /**
     * Static, so it is shared by all instances; ShowErrorRunnable sets it.
     */
    public static ErrorFragment errorFragment;

    static {
        TimeUnit.MINUTES.toMillis(0L);
    }

    public MoviesFragment() {
        new HashMap<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        p("Categories");
        if (savedInstanceState == null) {
            z();
        }

        d3_2 ro = new d3_2(true);
        ro.l(1);
        B(ro);

        LivingRoomBackgroundPresenter cardPresenter = new LivingRoomBackgroundPresenter(this.getActivity());
        // The adapter starts empty; CategoryLoader fills it later.
        rowsAdapter = new androidx.leanback.widget.e(cardPresenter);

        y = rowsAdapter;

        if (A != null) {
            z.c(A, rowsAdapter);
            if (E != -1) {
                A.c.setSelectedPosition(E);
            }
        }

        z();

        // The loader runs on this thread's Handler after 500 ms, not on a background thread.
        new Handler().postDelayed(new CategoryLoader(MoviesFragment.this), 500);

        // Listeners
        C = new ItemClickListener();

        if (z != null) {
            z.h = (l1_2) C;
        }

        B = new SelectionListener();
    }

    public final class ItemClickListener implements l1_2 {
        @Override
        public final void a(z1_2.a_2 itemViewHolder, Object item, h2_2.b_2 rowViewHolder, e2_2 listRow) {
            // Items that are not a Movie are ignored.
            if ((item instanceof Movie)) {
                Movie movie = (Movie) (item);
                movie.toString();

                Intent intent = new Intent(getActivity(), MovieActivity.class);
                // The chosen category card's Movie is passed under the "category" key.
                intent.putExtra("category", movie);

                startActivity(intent);
            }
        }
    }

    public static final class SelectionListener implements m1_2 {
        @Override
        public final void a(z1_2.a_2 itemViewHolder, Object item, h2_2.b_2 rowViewHolder, Object row) {
            e2_2 listRow = (e2_2) (row);
        }
    }
}
