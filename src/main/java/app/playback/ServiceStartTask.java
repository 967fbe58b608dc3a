/*
 * Runs when the TV input service starts and registers its input with recording either enabled or
 * disabled. If the dvr_enabled preference (default true) is on, a temporary MediaStorageMonitor
 * checks free space. When the monitor could not be built or the space is enough, the monitor is
 * dropped and the input is registered through the launcher host with recording enabled and the
 * tuner_count preference (default 2). When recording is disabled or space is short, TaskCallable
 * kind 0 registers the input without recording instead.
 */
package app.playback;

import android.content.ComponentName;
import android.os.RemoteException;

import app.playlist.PrefsHelper;
import prefs.SettingsPrefs;
import app.recording.MediaStorageMonitor;
import tvinput.TvInputInfo;
import async.AsyncTask2;
import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;
import com.solrorio.tuner.tv.service.CTvInputService;

import java.util.concurrent.Callable;

public final class ServiceStartTask implements Callable {

    public final CTvInputService service;

    public ServiceStartTask(CTvInputService service) {
        this.service = service;
    }

    @Override
    public final Object call() {
        CTvInputService service = this.service;
        boolean dvrEnabled = true;
        try {
            dvrEnabled = SettingsPrefs.getPrefs(service).getBoolean("dvr_enabled", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dvrEnabled) {
            try {
                // A construction failure leaves tunerState unchanged and is ignored.
                service.tunerState = new MediaStorageMonitor(service);
            } catch (Exception unused) {
            }
            MediaStorageMonitor monitor = service.tunerState;
            if (monitor == null || monitor.hasEnoughSpace()) {
                try {
                    service.tunerState.unregister();
                    service.tunerState = null;
                } catch (Exception unused) {
                }
                int tunerCount = 2;
                try {
                    tunerCount = SettingsPrefs.getPrefs(service).getInt("tuner_count", 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String componentName = PrefsHelper.getComponentName();
                // Without a host, nothing is registered and the task ends. The fallback
                // registration below is not run in that case.
                TvInputServiceHost host = TvLauncherHelper.getHost(service);
                if (host != null) {
                    host.setInputComponent(componentName);
                    ComponentName unflattenFromString = ComponentName.unflattenFromString(componentName);
                    TvInputInfo.Builder builder = new TvInputInfo.Builder(service, unflattenFromString);
                    builder.canRecord = Boolean.TRUE;
                    builder.tunerCount = tunerCount;
                    TvInputInfo build = builder.build();
                    try {
                        try {
                            // A RemoteException is rethrown unchecked and leaves call(). A
                            // NullPointerException, such as a missing client, just ends the task.
                            host.client.registerInput(0, build);
                            return null;
                        } catch (RemoteException e) {
                            throw new RuntimeException();
                        }
                    } catch (NullPointerException unused) {
                        return null;
                    }
                }
                return null;
            }
        }
        // Recording is disabled or storage is insufficient: register the input without recording support.
        AsyncTask2.runAsync(new TaskCallable(service, 0));
        return null;
    }
}
