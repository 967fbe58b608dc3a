/*
 * Restores, applies and then syncs the app's preferences on a background thread that first
 * prepares a Looper; an exception stops the remaining steps and is only printed.
 */
package app.tv.playback;

import android.os.Looper;

import app.playlist.PrefsHelper;
import com.solrorio.tv.MainActivity;

public final class InitThread extends Thread {
    public final MainActivity activity;
    public InitThread(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity main = activity;
        Looper.prepare();
        try {
            PrefsHelper.restorePreferences(main);
            PrefsHelper.applyPreferences(main);
            PrefsHelper.syncPreferences(main);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
