/*
 * Builds a new, unsaved IptvService of type 1001 in PlaylistSetupFragment2.pendingService, holding
 * the confirmed playlist URL and the prefix flag, then opens an M3uDownloadFragment for that URL.
 */
package app.playlist;

import androidx.activity.a0_2;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.solrorio.tuner.model.IptvService;

import java.util.concurrent.TimeUnit;

public class PlaylistTask implements Runnable {
    public final PlaylistConfirmListener listener;
    
    public PlaylistTask(PlaylistConfirmListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // The id comes from a0_2.f applied to "PL:" and the current time in whole seconds, so two
        // services created within the same second get the same inputs.
        long tsNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String idString = a0_2.f("PL:",
                String.valueOf(tsNow));
        PlaylistSetupFragment2.pendingService = new IptvService(1001, idString);
        PlaylistSetupFragment2.pendingService.setPlaylistUrl(listener.url);
        if (listener.fragment.prefixEnabled) {
            PlaylistSetupFragment2.pendingService.setChannelPrefix(1);
        } else {
            PlaylistSetupFragment2.pendingService.setChannelPrefix(0);
        }
        
        // Passes -1 as the index, where EditServiceTask passes an existing list position.
        PlaylistSetupFragment2.M3uDownloadFragment m3uDownloadFragment = PlaylistSetupFragment2.M3uDownloadFragment.newInstance(-1, listener.url);
        GuidedStepSupportFragment.add(listener.fragment.requireActivity().getSupportFragmentManager(),
                m3uDownloadFragment);
    }
}
