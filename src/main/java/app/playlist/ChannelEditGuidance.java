/*
 * A guidance stylist that uses the genres_setup_guidance layout and otherwise behaves like
 * GuidanceStylist; onCreateView just defers to the superclass, which inflates the layout id that
 * onProvideLayoutId returns.
 */
package app.playlist;

import androidx.leanback.widget.GuidanceStylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrorio.tv.R;

public final class ChannelEditGuidance extends GuidanceStylist {
    @Override
    public int onProvideLayoutId() {
        return R.layout.genres_setup_guidance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final GuidanceStylist.Guidance attrs) {
        return super.onCreateView(inflater, container, attrs);
    }
}
