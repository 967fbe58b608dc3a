/*
 * On dismissal, clears the fragment's dialog reference so code that checks it sees no open dialog,
 * then calls hideSystemUi on the fragment.
 */
package app.catchup;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class DialogDismissListener
implements DialogInterface.OnDismissListener {
    public final CatchUpPlaybackFragment fragment;

    public DialogDismissListener(CatchUpPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.fragment.dialog = null;
        this.fragment.hideSystemUi();
    }
}
