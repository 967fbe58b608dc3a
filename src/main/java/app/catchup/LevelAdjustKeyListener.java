/*
 * Moves the picture's pin point from the remote while a dialog is open: left and right step pinX
 * and up and down step pinY, each by a tenth. The fragment then reapplies its picture transform,
 * and the dialog text shows describePosition. Back is left to the dialog; other unhandled keys
 * close it and are replayed to the activity.
 */
package app.catchup;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrorio.tuner.vod.catchup.CatchUpPlaybackFragment;

public final class LevelAdjustKeyListener
implements DialogInterface.OnKeyListener {
    public final CatchUpPlaybackFragment fragment;

    public LevelAdjustKeyListener(CatchUpPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // 23 and 66 are DPAD_CENTER and ENTER; they are tested before the down-action check, so
        // closing does not depend on the event's action.
        if (keyCode == 23 || keyCode == 66) {
            dialog.dismiss();
            return true;
        }
        if (event.getAction() != 0) {
            return false;
        }
        // The code works in whole percent: 0.5 becomes 50, a left press gives 40, and 0.4 is
        // stored.
        int pinXPct = Math.round(this.fragment.pinX * 100.0f);
        int pinYPct = Math.round(this.fragment.pinY * 100.0f);
        if (keyCode == 4) return false;
        switch (keyCode) {
            case 21: {
                // At an edge the key is consumed with no change.
                if (pinXPct <= 0) return true;
                pinXPct -= 10;
                break;
            }
            case 22: {
                if (pinXPct >= 100) return true;
                pinXPct += 10;
                break;
            }
            case 19: {
                if (pinYPct <= 0) return true;
                pinYPct -= 10;
                break;
            }
            case 20: {
                if (pinYPct >= 100) return true;
                pinYPct += 10;
                break;
            }
            default: {
                dialog.dismiss();
                fragment.getActivity().onKeyDown(event.getKeyCode(), event);
                return true;
            }
        }
        this.fragment.pinX = pinXPct * 0.01f;
        this.fragment.pinY = pinYPct * 0.01f;
        this.fragment.applyPictureTransform();
        CatchUpPlaybackFragment catchUpPlaybackFragment = this.fragment;
        // fragment.dialog must still be set here, since the dismiss listeners set it to null.
        AlertDialog alertDialog = catchUpPlaybackFragment.dialog;
        String string = catchUpPlaybackFragment.describePosition();
        // update the dialog message with the new position; the message view shows it once present
        alertDialog.setMessage(string);
        return true;
    }
}
