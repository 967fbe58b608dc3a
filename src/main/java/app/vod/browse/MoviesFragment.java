/*
 * Shows the VOD categories as cards in a one-column leanback grid. onCreate sets up the presenter
 * and the adapter, then posts CategoryLoader with a 500 ms delay to fill the adapter and start the
 * entrance transition. Clicking a category opens MovieActivity with that category as an extra.
 * ShowErrorRunnable fills the static errorFragment when no categories load.
 */
package app.vod.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import app.tv.cards.LivingRoomBackgroundPresenter;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.movies.MovieActivity;
import app.playlist.ErrorFragment;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MoviesFragment extends VerticalGridSupportFragment {
    /**
     * Public so that CategoryLoader can add category cards to the same adapter the grid shows.
     */
    public ArrayObjectAdapter rowsAdapter;

    /**
     * Static, so it is shared by all instances and outlives any single fragment.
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

        setTitle("Categories");
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        // ZOOM_FACTOR_LARGE enlarges the focused card, and the true flag turns on the focus dimmer
        // for the other cards.
        VerticalGridPresenter ro = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, true);
        ro.setNumberOfColumns(1);
        setGridPresenter(ro);

        LivingRoomBackgroundPresenter cardPresenter = new LivingRoomBackgroundPresenter(this.getActivity());
        rowsAdapter = new ArrayObjectAdapter(cardPresenter);

        setAdapter(rowsAdapter);

        prepareEntranceTransition();

        // The Handler is bound to the looper of the thread running onCreate, so CategoryLoader
        // runs there 500 ms later.
        new Handler().postDelayed(new CategoryLoader(MoviesFragment.this), 500);

        // Listeners
        setOnItemViewClickedListener(new ItemClickListener());

        setOnItemViewSelectedListener(new SelectionListener());
    }

    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row listRow) {
            // Items that are not a Movie are ignored.
            if ((item instanceof Movie)) {
                Movie movie = (Movie) (item);

                Intent intent = new Intent(getActivity(), MovieActivity.class);
                // The whole category Movie goes under the "category" key, which MovieActivity must
                // read.
                intent.putExtra("category", movie);

                startActivity(intent);
            }
        }
    }

    /**
     * Static, so it keeps no reference to the fragment, and a selection change has no effect.
     */
    public static final class SelectionListener implements OnItemViewSelectedListener {
        @Override
        public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            Row listRow = (row);
        }
    }
}
