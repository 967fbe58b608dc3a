/*
 * Static helpers for the tuner's channels, IPTV services and app state. addChannel and
 * removeChannel follow the same steps: adjust the "0-" display-number prefix, set browsable,
 * rebuild and save the channel under the input id, read epg id, logo and stream URL from its
 * provider data, and derive a content id from the encoded stream URL plus display name. addChannel
 * then merges an AvContent through ContentMerger, while removeChannel deletes the matching entry
 * from the service's stored list. The remaining helpers check installed packages, service types,
 * purchase and recording settings and sync task status, and request EPG and DVR syncs.
 */
package com.solrorio.tuner.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;


import app.playlist.PrefsHelper;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.sync.GalmetixTunerEpgService;
import com.solrorio.tuner.sync.DvrSyncService;
import com.solrorio.tuner.sync.EpgSyncJobService;

import com.solrorio.tuner.util.IptvServiceLoader;

import network.HttpClientFactory;

import java.util.ArrayList;
import java.util.TreeMap;

public final class TvUtils
{

    /**
     * Makes a channel browsable and merges it into its playlist service's content. Returns the
     * merge result, or false for a null channel, no stream URL or an exception while merging; for
     * a non-null channel, displayNumber and browsable are changed on channelInfo and the channel
     * is saved before the stream URL is checked.
     */
    public static boolean addChannel(Context context, ChannelInfo channelInfo) {
        if (channelInfo != null) {
            String originalDisplayNumber = channelInfo.displayNumber;
            String newDisplayNumber = originalDisplayNumber;
            // The prefix is added once only: "12" becomes "0-12", and "0-12" stays as it is.
            if (!originalDisplayNumber.startsWith("0-")) {
                newDisplayNumber = "0-" + channelInfo.displayNumber;
            }
            
            channelInfo.displayNumber = newDisplayNumber;
            String displayNumber = newDisplayNumber.replaceAll("\\D", "");
            // Non-digits are stripped first, so "0-12" gives "012" and then 12; an empty result
            // gives 0, and a digit run beyond int range throws NumberFormatException out of this
            // method.
            int channelNumberInt = TextUtils.isEmpty(displayNumber) ? 0 :
                Integer.valueOf(displayNumber).intValue();
            
            channelInfo.browsable = 1;
            // The rebuilt channel, not channelInfo, supplies the display name, group, description
            // and playlist id used below.
            ChannelInfo updatedChannel = ChannelImporter.rebuildChannel(context, channelInfo, null, null, null);
            String inputId = PrefsHelper.getInputId();
            ChannelUtil.saveChannel(context, inputId, updatedChannel);
            
            int epgChannelId = 0;
            String channelLogoUrl = null;
            String streamingUrl = null;

            try {
                // Fields are read in order, and a failing read stops the rest: a non-numeric
                // epg_id throws NumberFormatException into the generic catch, leaving logo and
                // stream URL null, so the method returns false.
                if (channelInfo.getProviderData() != null && channelInfo.getProviderData().get("epg_id") != null)
                    epgChannelId = Integer.parseInt(channelInfo.getProviderData().get("epg_id").toString());
                
                if (channelInfo.getProviderData() != null && channelInfo.getProviderData().get("channel_logo") != null)
                    channelLogoUrl = channelInfo.getProviderData().get("channel_logo").toString();
                
                if (channelInfo.getProviderData() != null && channelInfo.getProviderData().getStreamUrl() != null)
                    streamingUrl = channelInfo.getProviderData().getStreamUrl();
            } catch (ChannelModelData.MissingParamException e) {
                // keep the values read so far
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // With no stream URL, no content is built or merged; the channel save above still
            // stands.
            if (streamingUrl == null) {
                return false;
            }

            // URLs with this local channel prefix are used unchanged; others go through encodeUrl,
            // and if that throws, the unencoded URL is kept.
            if (!streamingUrl.startsWith("http://localhost/ch/XCMDX")) {
                try {
                    streamingUrl = TunerUtils.encodeUrl(streamingUrl);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            String uri = new StringBuilder(streamingUrl).append(updatedChannel.getDisplayName()).toString();
            // The id hashes the stream URL followed by the display name, e.g. stream URL S and
            // name News give ("S" + "News").hashCode(); removeChannel derives it the same way to
            // find the entry.
            int contentId = uri.hashCode();
            
            try {
                AvContent avContent = new AvContent(updatedChannel.getDisplayName(), channelLogoUrl, updatedChannel.group, updatedChannel.description, streamingUrl, contentId, epgChannelId, newDisplayNumber, originalDisplayNumber, "yes");
                
                IptvServiceLoader serviceFactory = new IptvServiceLoader(context);
                IptvService iptvService = IptvServiceLoader.getService(updatedChannel.playlistId);
                
                return new ContentMerger(context, iptvService).mergeContent(avContent);
            } catch (Exception e3) {
                // Any exception from building the content, loading the service or merging is
                // printed and reported as false.
                e3.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Reverses addChannel: hides the channel and removes its entry from the service's stored
     * content list. Returns true only when an entry with the derived id is found at its indexed
     * position and removed.
     */
    public static boolean removeChannel(Context context, ChannelInfo channelInfo) {
        if (channelInfo != null) {
            // Drops the first two characters, undoing addChannel's prefix: "0-12" becomes "12"; a
            // display number shorter than two characters throws StringIndexOutOfBoundsException.
            String newDisplayNumber = channelInfo.displayNumber.substring(2);
            String originalDisplayNumber = channelInfo.displayNumber;

            channelInfo.displayNumber = newDisplayNumber;
            String displayNumber = newDisplayNumber.replaceAll("\\D", "");
            int channelNumberInt = TextUtils.isEmpty(displayNumber) ? 0 :
                Integer.valueOf(displayNumber).intValue();
            
            channelInfo.browsable = 0;
            ChannelInfo updatedChannel = ChannelImporter.rebuildChannel(context, channelInfo, null, null, null);

            String inputId = PrefsHelper.getInputId();
            ChannelUtil.saveChannel(context, inputId, updatedChannel);
            
            int epgChannelId = 0;
            String channelLogoUrl = null;
            String streamingUrl = null;
            
            // Only MissingParamException is caught here, so a non-numeric epg_id propagates to the
            // caller.
            try {
                if (channelInfo.getProviderData() != null && channelInfo.getProviderData().get("epg_id") != null) {
                    epgChannelId = Integer.parseInt(channelInfo.getProviderData().get("epg_id").toString());
                }
                if (channelInfo.getProviderData() != null && channelInfo.getProviderData().get("channel_logo") != null) {
                    channelLogoUrl = channelInfo.getProviderData().get("channel_logo").toString();
                }
                if (channelInfo.getProviderData() != null && channelInfo.getProviderData().getStreamUrl() != null) {
                    streamingUrl = channelInfo.getProviderData().getStreamUrl();
                }
            } catch (ChannelModelData.MissingParamException e) {
                // keep the values read so far
            }
            
            if (streamingUrl == null) {
                return false;
            }
            // The encoded form is used only for the id, so it matches the one addChannel computed;
            // the AvContent keeps the unencoded URL.
            String streamingUrl2 = streamingUrl;
            if (!streamingUrl.startsWith("http://localhost/ch/XCMDX")) {
                try {
                    streamingUrl2 = TunerUtils.encodeUrl(streamingUrl);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            
            String uri = new StringBuilder(streamingUrl2).append(updatedChannel.getDisplayName()).toString();
            int contentId = uri.hashCode();
            
            AvContent avContent = new AvContent(updatedChannel.getDisplayName(), updatedChannel.description, channelLogoUrl, updatedChannel.group, streamingUrl, contentId, epgChannelId, originalDisplayNumber, newDisplayNumber, "no");
            
            new IptvServiceLoader(context);
            IptvService iptvService = IptvServiceLoader.getService(updatedChannel.playlistId);
            ContentMerger contentMerger = new ContentMerger(context, iptvService);
            
            // The index is used below as a map from content id to position in channelList.
            TreeMap map = contentMerger.buildIdIndex();
            ArrayList channelList = contentMerger.store.loadContents(contentMerger.serviceName);
            if (avContent.getContentLink() == null)
            {
                return false;
            }
            // An id of zero is replaced by the sum of the title and link hashes.
            if (avContent.getContentId() == 0L)
            {
                int l = avContent.getContentLink().hashCode();
                avContent.setContentId(avContent.getTitle().hashCode() + l);
            }
            if (map.get((int)avContent.getContentId()) != null && !channelList.isEmpty())
            {
                int i = (Integer)map.get((int)avContent.getContentId());
                // Checking the id at that position guards against an index that no longer matches
                // the loaded list.
                if (i > -1 && ((AvContent)channelList.get(i)).getContentId() == avContent.getContentId())
                {
                    channelList.remove(i);
                    map.remove((int)avContent.getContentId());
                    contentMerger.store.saveContents(channelList, contentMerger.serviceName);
                    contentMerger.reloadContents();
                    return true;
                }
            }
            
            return false;
        } else {
            return false;
        }
    }

    /**
     * True as soon as any loaded service has type 1004 and a name other than "Deleted"; no
     * services gives false.
     */
    public static boolean hasType1004Service(Context context) {
        ArrayList list = new ArrayList();
        ArrayList iptvServices = new IptvServiceLoader(context).loadServices();

        if (iptvServices.size() > 0) {
            for (int i = 0; i < iptvServices.size(); i++) {
                if (((IptvService) iptvServices.get(i)).getServiceType() == 1004 &&
                        !((IptvService) iptvServices.get(i)).getServiceName().equals("Deleted")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check as hasType1004Service, for type 1002.
     */
    public static boolean hasType1002Service(Context context) {
        ArrayList list = new ArrayList();
        ArrayList iptvServices = new IptvServiceLoader(context).loadServices();

        if (iptvServices.size() > 0) {
            for (int i = 0; i < iptvServices.size(); i++) {
                if (((IptvService) iptvServices.get(i)).getServiceType() == 1002 &&
                        !((IptvService) iptvServices.get(i)).getServiceName().equals("Deleted")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int dpToPx(int i, Context context) {
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5,
        // and 10 dp at 2.625 gives 26.
        return (int) (((float) i) * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Checks if the user has purchased the app. If false, redirects to {@link BillingActivity}.
     * @param context Context from which to launch BillingActivity
     * @return true if user has purchased app, false otherwise
     */
    public static boolean ensureBilling(Context context) {
        if (PrefsHelper.isPurchased(context))
            return true;

        Intent intentLaunchBilling = new Intent(context, BillingActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the billing screen.
        intentLaunchBilling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentLaunchBilling);
        return false;
    }

    /** Whether recording is switched on in the DVR setup ("dvr_enabled", on by default). */
    public static boolean isRecordingEnabled(Context context) {
        return prefs.SettingsPrefs.get(context).getBoolean("dvr_enabled", true);
    }

    public static boolean isGalmetixTvInstalled(Context context) {
        try {
            // Flags 0 is enough; only whether the lookup throws NameNotFoundException matters.
            context.getPackageManager().getPackageInfo("com.solrorio.tv", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSyncRunning() {
        // True while the channel or EPG sync task exists and has not reached FINISHED: a null task
        // counts as idle, PENDING or RUNNING as running.
        return HttpClientFactory.getInstance().channelSyncTask != null && (HttpClientFactory.getInstance().channelSyncTask == null ||
                HttpClientFactory.getInstance().channelSyncTask.getStatus() != AsyncTask.Status.FINISHED) ||
                HttpClientFactory.getInstance().epgSyncTask != null &&
                        (HttpClientFactory.getInstance().epgSyncTask == null ||
                        HttpClientFactory.getInstance().epgSyncTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    public static boolean isGoogleTvInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.tv", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void triggerEpgSync(Context context) {
        String inputId = PrefsHelper.getInputId();
        // Cancels earlier EPG requests before queuing a new one for the current input id; the DVR
        // sync is requested after it with its own service component.
        EpgSyncJobService.cancelAllSyncRequests(context);
        EpgSyncJobService.requestSync(context, inputId, false,
                new ComponentName(context, GalmetixTunerEpgService.class));
        DvrSyncService.requestSync(context, inputId, new ComponentName(context, DvrSyncService.class));
    }
}
