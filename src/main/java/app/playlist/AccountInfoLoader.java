/*
 * Loads Xtream panel account details on a worker thread and shows them in an AccountInfoFragment.
 * run reads host, user and password from the fragment's arguments and configures the shared
 * XtreamApiClient singleton. It fetches the panel info inline and turns the expiry value into text
 * kept in the fragment's statusText. Only then does it post one UI-thread runnable that fills the
 * descriptions of actions 100 to 104 and notifies the list of each change.
 */
package app.playlist;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import app.json.XtreamApiClient;
import com.solrorio.tuner.model.XtreamPanelAPI;
import com.solrorio.tuner.util.AppUtils;

public final class AccountInfoLoader implements Runnable
{
    public final AccountInfoFragment fragment;

    public AccountInfoLoader(AccountInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        // Gives the calling thread a Looper. Looper.prepare throws if the thread already has one,
        // so this runnable expects a fresh worker thread.
        Looper.prepare();
        PlayerSettings.getUserAgent(fragment.getActivity());
        final String host = fragment.getArguments().getString("arg.server.index");
        final String user = fragment.getArguments().getString("arg.user.index");
        final String pass = fragment.getArguments().getString("arg.pass.index");
        {
            final XtreamApiClient xtreamApiClient = XtreamApiClient.getInstance();
            xtreamApiClient.setServerUrl(host);
            // Credentials are trimmed, so stray spaces from entry fields are not sent to the
            // panel.
            xtreamApiClient.username = user.trim();
            xtreamApiClient.password = pass.trim();
            xtreamApiClient.init(fragment.getActivity());
            final XtreamPanelAPI panelInfo = xtreamApiClient.loadPanelInfo();
            // Any failure here, including a null panelInfo, is caught and leaves statusText at its
            // previous value.
            try { fragment.statusText = panelInfo.getUserInfo().getExpDate().toString(); } catch(Exception me) { me.printStackTrace(); }
            // Values longer than 5 characters are parsed as a number and formatted as a date.
            // Empty or shorter values show "unknown".
            if(!TextUtils.isEmpty(fragment.statusText) && fragment.statusText.length() > 5) {
                fragment.statusText = AppUtils.formatDate(Long.valueOf(fragment.statusText));
            }
            else fragment.statusText = "unknown";
            final Activity activity = fragment.getActivity();
            // A null activity means the fragment is no longer attached, so there is nothing to
            // update.
            if(activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each action is updated in its own try block, so one missing action or
                        // field does not stop the rest. A null panelInfo shows "unavailable".
                        fragment.findActionById(100L).setDescription((panelInfo != null) ? panelInfo.getUserInfo().getStatus() : "unavailable");
                        fragment.notifyActionChanged(fragment.findActionPositionById(100L));
                    }
                    catch(Exception ne) {
                        ne.printStackTrace();
                    }
                    try {
                        // Action 101 shows the expiry text prepared on the worker thread, not a
                        // live field.
                        fragment.findActionById(101L).setDescription((panelInfo != null) ? fragment.statusText : "unavailable");
                        fragment.notifyActionChanged(fragment.findActionPositionById(101L));
                    }
                    catch(Exception ne) {
                        ne.printStackTrace();
                    }
                    try {
                        fragment.findActionById(102L).setDescription((panelInfo != null) ? panelInfo.getUserInfo().getMaxConnections() : "unavailable");
                        fragment.notifyActionChanged(fragment.findActionPositionById(102L));
                    }
                    catch(Exception ne) {
                        ne.printStackTrace();
                    }
                    try {
                        fragment.findActionById(103L).setDescription((panelInfo != null) ? panelInfo.getUserInfo().getActiveCons() : "unavailable");
                        fragment.notifyActionChanged(fragment.findActionPositionById(103L));
                    }
                    catch(Exception ne) {
                        ne.printStackTrace();
                    }
                    try {
                        fragment.findActionById(104L).setDescription((panelInfo != null) ? panelInfo.getUserInfo().getIsTrial() : "unavailable");
                        fragment.notifyActionChanged(fragment.findActionPositionById(104L));
                    }
                    catch(Exception ne) {
                        ne.printStackTrace();
                    }
                }
            });
        }
    }
}
