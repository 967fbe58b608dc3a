/*
 * Starts the channel setup screen for a result and then hands that result, with a follow-up
 * intent, to a finishing task. A successful setup sets nextIntent to the start intent; any other
 * result leaves it null.
 */
package com.solrorio.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.tv.playback.PassthroughFinishTask;

import com.solrorio.tv.util.LaunchIntents;

/**
 * Passes through to the TV input's channel setup (the in-app input's CtvChannelSetupActivity),
 * then returns its result and opens Live TV (nextIntent) when the setup succeeded.
 */
public class SetupPassthroughActivity extends Activity {
    public static final int REQUEST_SETUP = 1;
    public static final String SETUP_ACTIVITY = "com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity";

    /** Started after a successful setup; null otherwise. */
    public Intent nextIntent;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the setup is already running and its result will
        // still arrive.
        if (savedInstanceState == null) {
            Intent setupIntent = new Intent().setClassName(this, SETUP_ACTIVITY);
            try {
                startActivityForResult(setupIntent, REQUEST_SETUP);
            } catch (android.content.ActivityNotFoundException e) {
                // Without the setup screen, the activity ends at once with a cancelled result.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SETUP) {
            return;
        }
        nextIntent = resultCode == RESULT_OK ? LaunchIntents.START_INTENT : null;
        // Posted to the main looper, so the finishing task runs after this callback has returned.
        handler.post(new PassthroughFinishTask(this, resultCode, data));
    }
}
