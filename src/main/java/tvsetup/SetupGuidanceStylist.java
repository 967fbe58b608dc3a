/*
 * Supplies its own guidance layout through onProvideLayoutId. onCreateView lets the base class
 * inflate and bind that layout, then picks out the progress bar and channel list and attaches a
 * new ChannelListAdapter. Both views are exposed through public fields so the setup screen can
 * update them.
 */
package tvsetup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.leanback.widget.GuidanceStylist;

import com.solrorio.tv.R;

/**
 * Guidance panel that adds a tuning progress bar and a live channel list to the leanback guidance
 * layout.
 */
public final class SetupGuidanceStylist extends GuidanceStylist {

    public ProgressBar progressBar;
    public ChannelListAdapter channelAdapter;

    @Override
    public final int onProvideLayoutId() {
        return R.layout.tif_channel_setup_guidance;
    }

    /**
     * The fields stay null until this runs. The supplied layout must contain both ids, and each
     * call replaces the adapter.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, GuidanceStylist.Guidance guidance) {
        // The base class inflates the layout id returned above and fills in the guidance texts, so
        // the extra views are looked up inside its result.
        View view = super.onCreateView(layoutInflater, viewGroup, guidance);
        this.progressBar = view.findViewById(R.id.tif_tune_progress);
        ListView listView = view.findViewById(R.id.tif_channel_list);
        this.channelAdapter = new ChannelListAdapter();
        listView.setAdapter(this.channelAdapter);
        // Rows are display-only.
        listView.setOnItemClickListener(null);
        return view;
    }

}
