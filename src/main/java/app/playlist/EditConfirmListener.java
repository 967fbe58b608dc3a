/*
 * Dialog click handler that posts an EditServiceTask to the UI thread of the fragment's activity,
 * carrying this listener's fragment, service index and URL.
 */
package app.playlist;

import android.content.DialogInterface;

import app.playlist.PlaylistSetupFragment2.M3uEditFragment;

public class EditConfirmListener implements DialogInterface.OnClickListener {
    public final M3uEditFragment fragment;
    public final Long serviceIndex;
    public final String url;
    
    public EditConfirmListener(M3uEditFragment fragment, Long serviceIndex, String url) {
        this.fragment = fragment;
        this.serviceIndex = serviceIndex;
        this.url = url;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // If the fragment is detached, getActivity() returns null; the resulting exception is
            // printed and no task runs.
            fragment.getActivity().runOnUiThread(new EditServiceTask(EditConfirmListener.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
