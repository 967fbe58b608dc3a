/*
 * Runs one of three background jobs chosen by kind, casting target to the type that job needs.
 * Kind 0 registers the TV input through the launcher host with recording disabled and zero tuners.
 * Kind 1 returns the Firebase Remote Config info, and any other kind reads the config storage
 * client.
 */
package app.playback;

import android.content.ComponentName;
import android.os.RemoteException;

import tvinput.TvInputInfo;
import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class TaskCallable implements Callable {

    /**
     * Selects the branch in call(). The caller must pass a target of the matching type, or the
     * cast fails.
     */
    public final int kind;

    public final Object target;

    public TaskCallable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.kind) {
            case 0:
                CTvInputService service = (CTvInputService) this.target;
                try {
                    // A missing host or client shows up as a NullPointerException and is ignored.
                    // A RemoteException is rewrapped and then caught and printed by the general
                    // handler, so kind 0 always returns null.
                    TvInputServiceHost host = TvLauncherHelper.getHost(service);
                    ComponentName componentName = new ComponentName(service, CTvInputService.class);
                    TvInputInfo.Builder builder = new TvInputInfo.Builder(service, componentName);
                    builder.canRecord = Boolean.FALSE;
                    builder.tunerCount = 0;
                    TvInputInfo build = builder.build();
                    try {
                        host.client.registerInput(0, build);
                    } catch (RemoteException unused) {
                        throw new RuntimeException();
                    }
                } catch (NullPointerException unused2) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case 1:
                return ((FirebaseRemoteConfig) this.target).getInfo();
            default:
                return ((ConfigStorageClient) this.target).read();
        }
    }
}
