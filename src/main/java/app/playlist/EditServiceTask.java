/*
 * Applies an edit to an existing entry of the shared PlaylistSetupFragment2.services list, saves
 * the list and reloads it, then opens an M3uDownloadFragment for the same index and URL.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;

import app.playlist.PlaylistSetupFragment2.M3uDownloadFragment;

public class EditServiceTask implements Runnable {
    public final EditConfirmListener listener;
    
    public EditServiceTask(EditConfirmListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // The URL is written only when it differs from the stored one; the channel prefix is
        // always rewritten as 1 or 0 from prefixEnabled.
        if (!PlaylistSetupFragment2.services.get(listener.serviceIndex.intValue())
                .getPlaylistUrl().equals(listener.url)) {
            PlaylistSetupFragment2.services.get(listener.serviceIndex.intValue())
                    .setPlaylistUrl(listener.url);
        }
        if (listener.fragment.prefixEnabled) {
            PlaylistSetupFragment2.services.get(listener.serviceIndex.intValue()).setChannelPrefix(1);
        } else {
            PlaylistSetupFragment2.services.get(listener.serviceIndex.intValue()).setChannelPrefix(0);
        }
        
        PlaylistSetupFragment2.serviceStore.saveServices(PlaylistSetupFragment2.services);
        try {
            // If reloading fails, services keeps the edited in-memory list, so the download step
            // still sees the edit.
            PlaylistSetupFragment2.services = PlaylistSetupFragment2.serviceStore.loadServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        M3uDownloadFragment m3uDownloadFragment =
                M3uDownloadFragment.newInstance(listener.serviceIndex.intValue(), listener.url);
        GuidedStepSupportFragment.add(listener.fragment.requireActivity().getSupportFragmentManager(),
                m3uDownloadFragment);
    }
}
