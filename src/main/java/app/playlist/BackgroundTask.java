/*
 * Runs one of three jobs picked by kind, casting payload to whatever that job needs. Kind 0 turns
 * the pending URL of a GenreSetupFragment's stream loader into a stream URL via ChannelResolver.
 * Kind 1 pushes fresh TV input info to the service host and returns null. Any other kind hands
 * payload to FirebaseRemoteConfig.d. The caller must pair each kind with a payload of the matching
 * type, or the cast in call throws ClassCastException.
 */
package app.playlist;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import app.iptv.ChannelResolver;
import tvinput.TvInputInfo;
import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.Callable;

public final class BackgroundTask implements Callable {
    /**
     * Only 0 and 1 have their own branch; every other value, negative ones included, falls through
     * to the remote-config default.
     */
    public final int kind;
    public final Object payload;

    public BackgroundTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                GenreSetupFragment.StreamLoader loader = (GenreSetupFragment.StreamLoader) this.payload;
                GenreSetupFragment fragment = loader.fragment;
                return ChannelResolver.resolveStreamUrl(fragment.getActivity(), fragment.pendingUrl);

            case 1:
                Context context = (Context) this.payload;

                Context serviceContext = CTvInputService.appContext;
                String targetInput = PrefsHelper.getTvInputId();
                TvInputServiceHost helper = TvLauncherHelper.getServiceHost(context);
                if (helper != null) {
                    helper.setInputId(targetInput);
                    ComponentName cn = ComponentName.unflattenFromString(targetInput);
                    TvInputInfo.Builder builder = new TvInputInfo.Builder(context, cn);
                    // Marks the input as able to record, with ten tuners, before the info is built
                    // and sent.
                    builder.canRecord = Boolean.TRUE;
                    builder.tunerCount = 10;
                    TvInputInfo channelTvInputInfo = builder.build();
                    TvInputServiceHost serviceHost = helper;
                    try {
                        // A RemoteException becomes an unchecked RuntimeException that leaves
                        // call. A NullPointerException, such as one from a null service field, is
                        // swallowed, so the update is silently skipped.
                        try {
                            serviceHost.service.updateInputInfo(0, channelTvInputInfo);
                        } catch (RemoteException unused) {
                            throw new RuntimeException();
                        }
                    } catch (NullPointerException ignored) {
                    }
                }
                // Kind 1 returns null whether or not the update went through.
                return null;
            default:
                return FirebaseRemoteConfig.d((FirebaseRemoteConfig) this.payload);
        }
    }
}
