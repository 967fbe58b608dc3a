/*
 * On dismissal, sets the fragment's dialog field to null so later checks find no open dialog, then
 * calls the fragment's hideSystemUi.
 */
package app.catchup;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class SettingsDismissListener
implements DialogInterface.OnDismissListener {
    public final CatchUpPlaybackFragment fragment;

    public SettingsDismissListener(CatchUpPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.fragment.dialog = null;
        this.fragment.hideSystemUi();
    }
}
