/*
 * Finishes a passthrough setup activity. If the activity has a follow-up intent it starts that
 * first, ignoring a missing target activity, and then it sets the stored result code and intent
 * and closes the activity.
 */
package app.tv.playback;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.solrorio.tv.SetupPassthroughActivity;

public final class PassthroughFinishTask implements Runnable {
    public final SetupPassthroughActivity activity;
    public final int resultCode;
    public final Intent resultIntent;

    public PassthroughFinishTask(SetupPassthroughActivity activity, int resultCode, Intent resultIntent) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.resultIntent = resultIntent;
    }

    @Override
    public final void run() {
        SetupPassthroughActivity activity = this.activity;
        Intent intent = activity.nextIntent;
        if (intent != null) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // The result is set whether or not the follow-up launch found an activity to start.
        activity.setResult(resultCode, resultIntent);
        activity.finish();
    }
}
