/*
 * Relays channel session changes to registered listeners, but only for calls that pass the
 * activity set through setActivity.
 */
package app.tv.playback;

import android.util.ArraySet;

import com.solrorio.tv.data.Channel;

import com.solrorio.tv.MainActivity;

public final class PlaybackCallbackHub {

    // region interfaces
    public interface SessionChangeListener {
        void onSessionChanged(Channel channel);
    }

    // endregion interfaces

    public final ArraySet<SessionChangeListener> listeners = new ArraySet<>();

    public MainActivity activity;

    public final void setActivity(MainActivity act) {
        activity = act;
    }

    // region methods
    public final void dispatchToListeners(MainActivity activity, Channel channel) {
        // Compared by reference, so calls from a stale or recreated activity are dropped until
        // setActivity names it.
        if (this.activity == activity)
            for (SessionChangeListener listener : listeners)
                listener.onSessionChanged(channel);
    }

    // endregion methods
}
