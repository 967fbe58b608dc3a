/*
 * Fetches a MAC portal's account and genre data on a worker thread started by
 * MacLoadingFragment.onStart. It reuses the shared PortalClient and logs in again only when the
 * server or MAC changed. It then reads an expiry date and the genre list, stores the genres on the
 * stored service or on pendingService, and posts ShowGroupsRunnable to show the group picker. Each
 * failure posts one of the error runnables and ends the run. Every UI change goes through
 * postToUi.
 */
package app.playlist;

import static app.playlist.PlaylistSetupFragment.MacLoadingFragment.portalClient;
import static app.playlist.PlaylistSetupFragment.database;
import static app.playlist.PlaylistSetupFragment.pendingService;
import static app.playlist.PlaylistSetupFragment.services;

import android.os.Looper;
import android.text.TextUtils;

import com.solrorio.tuner.model.TunerModels;

import content.ContentKeys;
import app.playlist.PlaylistSetupFragment.MacLoadingFragment;
import app.json.PortalClient;
import text.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class PortalFetchTask implements Runnable {
    public final MacLoadingFragment owner;
    public PortalFetchTask(MacLoadingFragment owner) {
        this.owner = owner;
    }

    /**
     * Drops the runnable silently when the fragment has no activity, so a result that arrives
     * after leaving the screen changes nothing.
     */
    private static void postToUi(MacLoadingFragment fragment, Runnable runnable) {
        android.app.Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void run() {
        // Gives the worker thread a Looper before the portal calls run.
        Looper.prepare();
        final MacLoadingFragment fragment = owner;
        int serviceIdx = fragment.getArguments().getInt("arg.service.index");
        // Does nothing unless the marker 1004 is present; MacLoadingFragment.newInstance always
        // sets it.
        if (serviceIdx == 1004) {
            String macPortalUrl = fragment.getArguments().getString("arg.mac.portal");
            String macAddress = fragment.getArguments().getString("arg.mac.address");
            String macUsername = fragment.getArguments().getString("arg.mac.user");
            String macPassword = fragment.getArguments().getString("arg.mac.pass");
            String macDeviceID = fragment.getArguments().getString("arg.mac.deviceid");
            String macSerialNo = fragment.getArguments().getString("arg.mac.serialno");
            postToUi(fragment, new UpdateGuidanceRunnable(this));

            portalClient = PortalClient.getInstance();
            PortalClient.isSamePortal(portalClient.serverAddress, macPortalUrl);
            String currentMac = portalClient.macAddress;
            if (currentMac != null) {
                currentMac.equals(macAddress);
            }
            // log in again unless the client is already set up for this portal and MAC address
            if (portalClient == null || portalClient.serverAddress == null || portalClient.macAddress == null || !PortalClient.isSamePortal(portalClient.serverAddress, macPortalUrl) || !portalClient.macAddress.toUpperCase().equals(macAddress.toUpperCase())) {
                // Username and password are set only when both are non-empty; otherwise only the
                // server and time zone change.
                if(macUsername != null && macPassword != null && !TextUtils.isEmpty(macUsername) && !TextUtils.isEmpty(macPassword)) {
                    portalClient.setServer(macPortalUrl, macAddress);
                    portalClient.timezone = TimeZone.getDefault().getID();
                    portalClient.login = macUsername;
                    portalClient.password = macPassword;
                }else
                {
                    portalClient.setServer(macPortalUrl, macAddress);
                    portalClient.timezone = TimeZone.getDefault().getID();
                }
                if(!TextUtils.isEmpty(macDeviceID)){
                    portalClient.deviceId = macDeviceID;

                }
                if(!TextUtils.isEmpty(macSerialNo)){
                    portalClient.serialNumber = macSerialNo;

                }
                // After an interrupted fetch, waits two seconds before the new login, then clears
                // the mark.
                if(PortalClient.endpointRetried) {
                    try
                    {

                        Thread.currentThread().sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PortalClient.endpointRetried = false;
                fragment.portalResponse = portalClient.login(fragment.getActivity());
                // A reply starting with APIERROR is split on colons and its last part taken as the
                // code, so APIERROR:AUTH:403 gives 403. Any last server and block messages are
                // added as detail for error 100.
                if(fragment.portalResponse.startsWith("APIERROR"))
                {
                    String[] data = fragment.portalResponse.split(":");
                    String errorCode = data[data.length - 1];
                    String errorMsg = "";
                    if(PortalClient.LAST_SERVER_MESSAGE != null) {
                        if(PortalClient.LAST_BLOCK_MESSAGE != null) {
                            errorMsg = " [" + PortalClient.LAST_SERVER_MESSAGE + "] " + PortalClient.LAST_BLOCK_MESSAGE;
                        }else {
                            errorMsg = " [" + PortalClient.LAST_SERVER_MESSAGE + "] ";
                        }
                    }
                    String completeError = ContentKeys.join(errorCode, errorMsg);
                    postToUi(fragment, new ErrorNotice100Runnable(this, completeError));

                    return;
                }
            }
            // Device id and serial are applied again so a reused client also gets the values from
            // this form.
            if(!TextUtils.isEmpty(macDeviceID)){
                portalClient.deviceId = macDeviceID;

            }
            if(!TextUtils.isEmpty(macSerialNo)){
                portalClient.serialNumber = macSerialNo;

            }
            // When the client was reused, no login has run on this fragment yet, so one runs here.
            // A failure shows error 101 with the code only.
            if(null == fragment.portalResponse) {
                fragment.portalResponse = (portalClient = PortalClient.getInstance()).login(fragment.getActivity());
                if(fragment.portalResponse.startsWith("APIERROR"))
                {
                    String[] data = fragment.portalResponse.split(":");
                    String errorCode = data[data.length - 1];
                    postToUi(fragment, new ErrorNotice101Runnable(this, errorCode));

                    return;
                }
            }
            String portalResponse = fragment.portalResponse;
            // If there is still no response, the generic error is shown.
            if(null == portalResponse) {
                postToUi(fragment, new ErrorNoticeGenericRunnable(this));
                return;

            } else {
                // Keeps only the text before the first pipe, so abc|def becomes abc; this part
                // forms the playlist URL below.
                if (portalResponse.contains("|")) portalResponse = fragment.portalResponse.substring(0, fragment.portalResponse.indexOf("|"));
            }

            String exp_date = "unknown";

            ArrayList<String> groups = new ArrayList<String>();
            final PortalClient client = portalClient;
            // Builds an account-info request from the client's base URL and endpoint path with the
            // pairs type=account_info, action=get_main_info and JsHttpRequest=1-xml.
            final StringBuilder urlBuilder = new StringBuilder().append(client.baseUrl);
            final okhttp3.HttpUrl.Builder urlParams = androidx.datastore.preferences.protobuf.RequestUrls.startRequestUrl(urlBuilder, client.endpointPath, "type", "account_info");
            final okhttp3.HttpUrl url = android.support.v4.media.session.ScreenHelpers.finishRequestUrl(urlParams, "action", "get_main_info", "JsHttpRequest", "1-xml");
            final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(url.toString());
            final okhttp3.Request request = requestBuilder.build();


            // Only a 200 reply is read. Any other status or failure leaves exp_date as unknown,
            // and try-with-resources closes the response.
            try (okhttp3.Response response = client.buildHttpClient().newCall(request).execute()) {
                if(response.code() == 200) {
                    String respData = "";
                    try
                    {
                        if(response.body() != null)
                            respData = response.body().string();
                    }catch (Exception e) {e.printStackTrace();}
                    // the expiry date is reported under different keys depending on the portal
                    try {
                        // Looks up phone, then end_date, then expirydate under js. optString
                        // returns an empty string for a missing key, so each fallback runs only
                        // while the value is empty. If the body is not JSON, the first parse
                        // throws and unknown is kept, which also skips the third lookup.
                        exp_date = (new JSONObject(respData)).getJSONObject("js").optString("phone");
                        if(TextUtils.isEmpty(exp_date)) {
                            exp_date = (new JSONObject(respData)).getJSONObject("js").optString("end_date");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if(TextUtils.isEmpty(exp_date)) {
                            exp_date = (new JSONObject(respData)).getJSONObject("js").optString("expirydate", "unknown");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            // A null genre list shows the categories error 102.
            List<TunerModels.Genre> groupData = portalClient.getGenres();
            if(groupData == null) {
                postToUi(fragment, new CategoryErrorRunnable(this));
                return;
            }
            // Keeps each distinct non-null title except all, which is compared trimmed and
            // lower-cased. The titles are then sorted ignoring case.
            for(int i = 0; i < groupData.size(); i++) {
                if(groupData.get(i).title != null && !groupData.get(i).title.toLowerCase().trim().equals("all")) {
                    if(!groups.contains(groupData.get(i).title)) groups.add(groupData.get(i).title);

                }
            }

            Collections.sort(groups, new GenreComparator());
            int idxIdx = fragment.getArguments().getInt("arg.idx.index");
            // For a stored service, replaces its genres and sets a default first EPG when that is
            // empty. It stores the playlist URL as the pipe-trimmed response plus a pipe and the
            // service name, then saves and reloads.
            if(idxIdx > -1) {
                if(!(services.get(idxIdx) == null || services.get(idxIdx).getActiveGroups() == null) && services.get(idxIdx).getMacGenres() != null)
                {
                    services.get(idxIdx).getMacGenres().clear();
                }
                if(services.get(idxIdx).getEPG1() == null || TextUtils.isEmpty(services.get(idxIdx).getEPG1())) services.get(idxIdx).setEPG1("http://macportal.default");

                services.get(idxIdx).setMacGenres(groupData);
                services.get(idxIdx).setPlaylistUrl(fragment.portalResponse);
                String svcName = services.get(idxIdx).getServiceName();
                services.get(idxIdx).setPlaylistUrl(portalResponse +"|"+ svcName);
                database.saveServices(services);
                services = database.loadServices();
            }else {
                // For a new service, sets the same values on pendingService in memory only;
                // GroupSelectionFragment appends and saves it.
                int size = groups.size();
                pendingService.setMacGenres(groupData);
                pendingService.setPlaylistUrl(Strings.builderOf(portalResponse, "|").append(pendingService.getServiceName()).toString());
                pendingService.setEPG1("http://macportal.default");
                String svcName = pendingService.getServiceName();
            }
            // Hands every form value, the sorted groups, the marker, the expiry date and the list
            // position to the group picker.
            Runnable updateGroups = new ShowGroupsRunnable(this, macPortalUrl, macAddress, macUsername, macPassword, macDeviceID, macSerialNo, groups, serviceIdx, exp_date, idxIdx);

            postToUi(fragment, updateGroups);
        }}

}
