/*
 * Binds a debug text view inside the given layout to an ExoPlayer. update starts the helper's
 * periodic refresh. A switch to idle or ended while started is true stops the helper, removes this
 * listener and hides the layout. helper and started are public fields assigned from outside, so
 * both paths check helper for null.
 */
package app.debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.util.DebugTextViewHelper;

import com.solrorio.tv.R;

/**
 * Video debug text over the player (the "VideoDebugerEnabled" preference). The session shows the
 * view, sets helper and registers this as a player listener, then calls update; the text stops
 * updating once playback goes idle or ends.
 */
public final class DebugOverlay implements Player.Listener {
    public final Context context;
    public final ExoPlayer player;
    public final View view;
    public final TextView textView;
    public DebugTextViewHelper helper;
    public boolean started;

    public DebugOverlay(Context context, ExoPlayer player, ViewGroup viewGroup) {
        this.context = context;
        this.player = player;
        this.view = viewGroup;
        this.textView = (TextView) viewGroup.findViewById(R.id.debug_text_view);
    }

    /** Starts the periodic debug text refresh. */
    public final void update() {
        if (helper != null) {
            helper.start();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // started is cleared before teardown, so a later idle or ended callback leaves the already
        // hidden view alone.
        if ((playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) && started) {
            started = false;
            if (helper != null) {
                helper.stop();
            }
            player.removeListener(this);
            view.setVisibility(View.GONE);
        }
    }
}
