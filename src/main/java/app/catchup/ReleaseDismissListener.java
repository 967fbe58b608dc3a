/*
 * When the dialog closes, clears the fragment's dialog reference and calls hideSystemUi, so the
 * fragment no longer holds the closed dialog.
 */
package app.catchup;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class ReleaseDismissListener implements DialogInterface.OnDismissListener {
    public final CatchUpPlaybackFragment fragment;

    public ReleaseDismissListener(CatchUpPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dlg) {
        this.fragment.dialog = null;
        this.fragment.hideSystemUi();
    }
}
