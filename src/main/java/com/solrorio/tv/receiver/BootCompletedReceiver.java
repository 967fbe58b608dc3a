/*
 * Receives a broadcast, turns off StrictMode thread checks, and hands the work to a
 * BootCompletedTask that runs once TvLauncherHelper reports ready. That task later calls
 * handleBootIntent, which reads the start-on-power setting and the active state from AppSettings.
 * If either is set, it opens the package's launch activity in a new task. For user-present,
 * screen-on and dreaming-stopped actions, the active state alone decides.
 */
package com.solrorio.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;

import com.galmetix.media.tv.TvLauncherHelper;
import com.solrorio.tv.common.AppSettings;

import app.wellafen.TvDeviceUtils;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // permitAll disables every StrictMode thread check on the receiving thread for the rest of
        // its work.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();

        // The helper is initialized with the application context before getInstance is used.
        TvLauncherHelper.init(context.getApplicationContext());
        // The task keeps the original intent so it can check the action after the helper is ready.
        TvLauncherHelper.getInstance().runWhenReady(new BootCompletedTask(context, intent));
    }

    public static void handleBootIntent(Context context, Intent bootIntent) {
        // AppSettings must be initialized before its preferences are read below.
        AppSettings.init(context);

        boolean startOnPower;
        // The preference read is done while holding the AppSettings class lock.
        synchronized (AppSettings.class) {
            ThreadLocal<?> threadLocal = TvDeviceUtils.dateFormat;
            startOnPower = AppSettings.preferences.getBoolean("start_on_power", false);
        }
        boolean isActive = AppSettings.isActive();
        // With both flags false nothing happens; e.g. startOnPower true and isActive false
        // continues.
        if (!startOnPower && !isActive) {
            return;
        }

        // Waking actions launch only when active, so startOnPower alone is not enough for them.
        if (bootIntent.getAction() != null && bootIntent.getAction().equals(Intent.ACTION_USER_PRESENT) && !isActive) {
            return;
        }
        if (bootIntent.getAction() != null && bootIntent.getAction().equals(Intent.ACTION_SCREEN_ON) && !isActive) {
            return;
        }
        if (bootIntent.getAction() != null && bootIntent.getAction().equals(Intent.ACTION_DREAMING_STOPPED) && !isActive) {
            return;
        }

        TvLauncherHelper.init(context);
        TvLauncherHelper.getInstance().runWhenReady(() -> {
            Intent mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage("com.solrorio.tv");
            // NEW_TASK is needed because the activity is started from a non-activity context.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        });
    }
}
