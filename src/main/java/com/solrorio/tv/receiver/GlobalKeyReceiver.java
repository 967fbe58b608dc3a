/*
 * Handles global-button broadcasts by reading the KeyEvent extra and acting only when the key is
 * released. The TV key opens MainActivity unless the tracked instance is in the foreground. The
 * TV-input key is passed to the application's handleMediaKey. The application context must be a
 * TvApplication.
 */
package com.solrorio.tv.receiver;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.solrorio.tv.MainActivity;

import app.tv.playback.TvApplication;

import app.receiver.BaseReceiver;

public class GlobalKeyReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_GLOBAL_BUTTON.equals(action)) {
            return;
        }

        KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        int keyCode = keyEvent.getKeyCode();
        int keyAction = keyEvent.getAction();
        // Checking for ACTION_UP handles each press once, not on both key down and key up.
        if (keyCode == KeyEvent.KEYCODE_TV && keyAction == KeyEvent.ACTION_UP) {
            TvApplication application = (TvApplication) context.getApplicationContext();
            MainActivity mainActivity = application.activityTracker.mainActivity;
            // A missing or backgrounded tracked activity causes a fresh start in a new task.
            if (mainActivity == null || !mainActivity.inForeground) {
                // Start main activity
                application.startActivity(new Intent(application, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (keyCode == KeyEvent.KEYCODE_TV_INPUT && keyAction == KeyEvent.ACTION_UP) {
            TvApplication application = (TvApplication) context.getApplicationContext();
            // The application decides how the TV-input key is handled.
            application.handleMediaKey();
        }
    }
}
