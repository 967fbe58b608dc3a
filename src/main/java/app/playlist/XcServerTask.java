/*
 * Creates a service of type 1002 holding the confirmed server URL, username, password, stream type
 * and prefix flag, appends it to the shared services list and saves that list. The list is then
 * cleared and reloaded from serviceStore. The first reloaded entry that matches the type, URL,
 * username and password opens a PlaylistSetupFragment3 in place of the top back-stack entry.
 */
package app.playlist;

import androidx.activity.a0_2;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.solrorio.tuner.model.IptvService;

import java.util.concurrent.TimeUnit;

public class XcServerTask implements Runnable {
    public final XcConfirmListener listener;
    
    public XcServerTask(XcConfirmListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        long tsNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String idString = a0_2.f("XC:",
                String.valueOf(tsNow));
        PlaylistSetupFragment2.pendingService = new IptvService(1002, idString);
        PlaylistSetupFragment2.pendingService.setXcServerUrl(listener.url);
        PlaylistSetupFragment2.pendingService.setXcUsername(listener.username);
        PlaylistSetupFragment2.pendingService.setXcPassword(listener.password);
        // Stream type "hls" maps to 1 and anything else maps to 0; the comparison is
        // case-sensitive, so "HLS" gives 0.
        PlaylistSetupFragment2.pendingService.setXcStreamType(listener.streamType.equals("hls") ? 1 : 0);
        if (listener.fragment.prefixEnabled) {
            PlaylistSetupFragment2.pendingService.setChannelPrefix(1);
        } else {
            PlaylistSetupFragment2.pendingService.setChannelPrefix(0);
        }
        
        PlaylistSetupFragment2.services.add(PlaylistSetupFragment2.pendingService);
        PlaylistSetupFragment2.serviceStore.saveServices(PlaylistSetupFragment2.services);
        
        // clear() empties the same list object that was just saved; if loadServices throws,
        // services stays empty, the loop finds nothing and no screen opens.
        PlaylistSetupFragment2.services.clear();
        try {
            PlaylistSetupFragment2.services = PlaylistSetupFragment2.serviceStore.loadServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        for (int i = 0; i < PlaylistSetupFragment2.services.size(); i++) {
            // URL, username and password are compared ignoring case, so an entry saved as "User"
            // matches a confirmed "user".
            if (PlaylistSetupFragment2.services.get(i) != null
                    && PlaylistSetupFragment2.services.get(i).getServiceType() == 1002
                    && PlaylistSetupFragment2.services.get(i).getXcServerUrl()
                            .equalsIgnoreCase(listener.url)
                    && PlaylistSetupFragment2.services.get(i).getXcUsername()
                            .equalsIgnoreCase(listener.username)
                    && PlaylistSetupFragment2.services.get(i).getXcPassword()
                            .equalsIgnoreCase(listener.password)) {
                
                listener.fragment.requireActivity().getSupportFragmentManager().popBackStack();
                // The argument is the list position plus 1022, so a match at index 2 passes 1024;
                // break keeps only the first match.
                PlaylistSetupFragment3 playlistSetupFragment3 = PlaylistSetupFragment3.newInstance((i + 1022));
                GuidedStepSupportFragment.add(
                        listener.fragment.requireActivity().getSupportFragmentManager(),
                        playlistSetupFragment3);
                break;
            }
        }
    }
}
