/*
 * Dialog click handler that keeps the server URL, username, password and stream type from the edit
 * fragment and posts an XcServerTask with them to the activity's UI thread; exceptions, such as a
 * null activity, are printed.
 */
package app.playlist;

import android.content.DialogInterface;

public class XcConfirmListener implements DialogInterface.OnClickListener {
    public final PlaylistSetupFragment2.M3uEditFragment fragment;
    public final String url, username, password, streamType;
    
    public XcConfirmListener(
            PlaylistSetupFragment2.M3uEditFragment fragment, String url, String username, String password, String streamType) {
        this.fragment = fragment;
        this.url = url;
        this.username = username;
        this.password = password;
        this.streamType = streamType;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            fragment.getActivity().runOnUiThread(new XcServerTask(XcConfirmListener.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
