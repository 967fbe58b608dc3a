/*
 * Dialog click handler that posts a PlaylistTask for the given URL to the activity's UI thread; if
 * the activity is gone, the exception is printed and nothing runs.
 */
package app.playlist;

import android.content.DialogInterface;

public class PlaylistConfirmListener implements DialogInterface.OnClickListener {
    public final PlaylistSetupFragment2.M3uEditFragment fragment;
    public final String url;
    
    public PlaylistConfirmListener(PlaylistSetupFragment2.M3uEditFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            fragment.getActivity().runOnUiThread(new PlaylistTask(PlaylistConfirmListener.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
