package app.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrorio.tv.R;

/**
 * Uses the genres setup guidance layout; inflation itself is left to the superclass.
 */
public final class ChannelEditGuidance extends androidx.leanback.widget.j0_2 {
    @Override
    public int b() {
        return R.layout.genres_setup_guidance;
    }

    @Override
    public View a(final LayoutInflater inflater, final ViewGroup container, final androidx.leanback.widget.j0_2.a_2 attrs) {
        return super.a(inflater, container, attrs);
    }
}
