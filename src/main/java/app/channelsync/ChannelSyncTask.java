/*
 * Picks which stored IPTV services are due, pulls a channel list from each through a source chosen
 * by service type, and writes the combined list into the TV provider for one input. The
 * constructor loads the service list into the static services field, which doInBackground then
 * reads. Progress and final counts go to the SyncListener, partly through a ChannelSyncReporter
 * that points back at this task. Each import that returns a list removes that service from
 * unsyncedHashes, and the write phase uses that list to decide which existing rows may be deleted.
 * No provider rows are written or deleted unless at least one channel was loaded.
 */
package app.channelsync;

import android.app.job.JobParameters;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;


import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.pojo.PanelLivePojo;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.TunerUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import app.json.HdHomeRunManager;
import app.json.XtreamApiClient;
import app.iptv.JellyfinClient;
import app.playlist.PrefsHelper;
import app.tvinput.ArtworkCache;
import app.tvinput.MediaExecutor;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;

import tvcontract.ChannelUriHelper;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.prefs.AppPrefs;
import prefs.SettingsPrefs;
import settings.SettingsHolder;

/**
 * Loads channels from every due IPTV service and reconciles them with the channel rows of one TV
 * input. Channels are matched on originalNetworkId: matches are updated, new ones are inserted,
 * and unmatched rows are deleted along with their programs. Rows of an active service that was not
 * loaded this time (not due, not the target, or failed to load) are kept.
 */
public final class ChannelSyncTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Held weakly so a pending task does not keep the context alive; doInBackground returns false
     * once it has been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Hash of the single service to import, or -1 to import every due service and clear the
     * channelGroups preferences first.
     */
    public final long targetHashCode;
    /**
     * Passed to ChannelImporter; replaced before every import with a fresh AppPrefs over
     * SettingsPrefs.getPreferences.
     */
    public SettingsHolder dataCache;
    public final String inputId;
    /**
     * Channels gathered from all imports of one run; cleared at the start of doInBackground and
     * read by the write phase.
     */
    public final ArrayList<ChannelInfo> channels;
    /**
     * PlaylistCache singleton used for clearEntries and stringToStream; file playlists are opened
     * through the PlaylistLoader singleton instead.
     */
    public final PlaylistCache playlistLoader;
    /**
     * Source of the current service, rewritten per service to the HDHomeRun lineup playlist, the
     * Jellyfin M3U or the cached path before it is opened.
     */
    public String playlistUrl;
    /**
     * Receives onProgress(name, index, message, total) calls and, after a write phase, onComplete;
     * every call site checks it for null first.
     */
    public final SyncListener listener;
    /**
     * Services chosen as due in the current run, rebuilt at the start of doInBackground.
     */
    public ArrayList<IptvService> activeServices;
    /**
     * Static and replaced by every constructor, so doInBackground iterates whatever list the most
     * recently constructed task loaded.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    public ChannelSyncTask(Context context, JobParameters params, long hashCode, SettingsHolder dataCache, SyncListener listener) {
        this.channels = new ArrayList<>();
        this.playlistLoader = PlaylistCache.getInstance();
        this.contextRef = new WeakReference<>(context);
        this.targetHashCode = hashCode;
        // The input id comes from the job's extras when the task was started by a job, otherwise
        // from PrefsHelper.
        this.inputId = ((params != null) ? params.getExtras().getString(EpgSyncJobService.INPUT_ID_KEY) : PrefsHelper.getInputId());
        ConditionVariable conditionVariable = new ConditionVariable();
        this.dataCache = dataCache;
        this.listener = listener;       
        services = new ArrayList<>();
        activeServices = new ArrayList<>();        
        // The stored services are loaded here, on the constructing thread, not in doInBackground.
        services = new IptvServiceLoader(context).loadServices();
    }

    @Override
    public final Boolean doInBackground(Void... params) {
        ArrayList<PanelLivePojo> cats;
        Context appContext = this.contextRef.get();        
        if (appContext == null) return false;

        this.channels.clear();         
        PlaylistLoader playlistLoader = PlaylistLoader.getInstance();
        this.activeServices = new ArrayList<>();
        if (services.size() > 0) {
            // Stops selecting services once the task is cancelled; the check after the loop then
            // returns false.
            for (int i = 0; i < services.size()&&!isCancelled(); i++) {        
                    // A type-0 service named Deleted is never imported; instead the cached entries
                    // for its playlist URL and each of its four EPG URLs are cleared, each in its
                    // own try so one failure does not skip the rest.
                    if (services.get(i).getServiceType() == 0 &&  services.get(i).getServiceName().equals("Deleted")) {
                        try {
                            if (services.get(i).getPlaylistUrl() != null) {
                                this.playlistLoader.clearEntries(appContext,services.get(i).getPlaylistUrl());
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        try {
                            if (services.get(i).getEPG1() != null) {
                                this.playlistLoader.clearEntries(appContext, services.get(i).getEPG1());
                            }
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                        try {
                            if (services.get(i).getEPG2() != null) {
                                this.playlistLoader.clearEntries(appContext,services.get(i).getEPG2());
                            }
                        } catch (Exception e222) {
                            e222.printStackTrace();
                        }
                        try {
                            if (services.get(i).getEPG3() != null) {
                                this.playlistLoader.clearEntries(appContext,services.get(i).getEPG3());
                            }
                        } catch (Exception e2222) {
                            e2222.printStackTrace();
                        }
                        try {
                            if (services.get(i).getEPG4() != null) {
                                this.playlistLoader.clearEntries(appContext,services.get(i).getEPG4());
                            }
                        } catch (Exception e22222) {
                            e22222.printStackTrace();
                        }
                    
                    } else {
                        long lastRefresh = services.get(i).getServiceEpgLastUpdate();
                        int order = services.get(i).getServiceOrderNo();
                        // Inactive services are never selected. An active service is due when its
                        // stored value is 2 or -1, or when the value is positive and
                        // TunerUtils.toRoundedMinutes of the time since it exceeds 16; any other
                        // value, such as 0, is skipped this run.
                        if (lastRefresh != 2  || !services.get(i).isActive()) {
                            if (!(lastRefresh == -1  && services.get(i).isActive()) ) {
                                if (lastRefresh > 0  && services.get(i).isActive() && TunerUtils.toRoundedMinutes(System.currentTimeMillis() - lastRefresh) > 16) {
                                    this.activeServices.add(services.get(i));                                
                                }
                            } else {
                                this.activeServices.add(services.get(i));
                            }
                        } else {
                            this.activeServices.add(services.get(i));
                        }                     
                }
            }  
        }
        // A cancel during selection ends the run before any import.
        if(isCancelled())return false;
       
        if (this.activeServices.size() > 0) {
            // Hashes of the active services whose channels are not loaded in this run. A service
            // leaves the list once its import returns a channel list.
            ArrayList<Long> unsyncedHashes = new ArrayList<>();
            // Built from every service, not only the due ones; inactive services never enter it,
            // so their rows stay deletable.
            for (IptvService s : services) {
                if (s.isActive()) unsyncedHashes.add(s.getHashCode());
            }
            if (this.activeServices.size() > 0) {
                // A full run (-1) empties the channelGroups preferences first; a single-service
                // run leaves them as they are.
                if (this.targetHashCode == -1) {
                    SharedPreferences.Editor editor = appContext.getSharedPreferences("channelGroups", 0).edit();
                    editor.clear();
                    editor.apply();
                }
                // i indexes all due services, so with a target the reported position still counts
                // the services passed over.
                for (int i = 0; i < this.activeServices.size() && !isCancelled(); i++) {
                    IptvService service = this.activeServices.get(i);
                    // With a specific target, every other due service is neither imported nor
                    // stamped.
                    if (this.targetHashCode == -1 || service.getHashCode() == this.targetHashCode) {
                        ArrayList<ChannelInfo> tempChans = new ArrayList<>();
                        this.playlistUrl = service.getPlaylistUrl();
                        // Active groups are stored under the service name as a comma-joined string
                        // with a trailing comma, e.g. News and Sports give News,Sports,
                        StringBuilder grnSettings = new StringBuilder();                             
                        if (service.getActiveGroups() != null) {
                            for (String grn : service.getActiveGroups()) {
                                grnSettings.append(grn);
                                grnSettings.append(",");
                            }
                            PrefsHelper.saveActiveGroups(appContext, service.getServiceName(),grnSettings.toString() );
                        }            
                          
                        if (isCancelled()) {                              
                            break;
                        }      
                        try {
                            SyncListener syncListener = this.listener;
                            if (syncListener != null) {
                                // Position is one-based: the first of three due services is
                                // reported as 1 of 3.
                                syncListener.onProgress(service.getServiceName(), i + 1, "Channel Setup...", this.activeServices.size());
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }                         
                        // Unlike the break checks, which leave the loop and still write the
                        // channels gathered so far, a cancel here returns false with no provider
                        // rows written.
                        if(isCancelled())  return false;

                        // Xtream and type 1004 services are imported without a playlist stream
                        InputStream inputStream = null;
                        // Xtream services open no stream: inputStream stays null and
                        // ChannelImporter works from the service, whose categories may be filled
                        // in here.
                        if (service.getServiceType() == 1002) {
                            if (TextUtils.isEmpty(service.getXcUsername()) || TextUtils.isEmpty(service.getXcPassword())) {
                                // Missing credentials skip the service without stamping it, so its
                                // stored update value is left unchanged.
                                continue;
                            }
                            // Configures the shared XtreamApiClient singleton with this service's
                            // server and login before init.
                            XtreamApiClient xc = XtreamApiClient.getInstance();
                            xc.setServerUrl(service.getXcServerUrl());
                            xc.username = service.getXcUsername();
                            xc.password = service.getXcPassword();
                            xc.init(appContext);
                            if (isCancelled()) {
                                break;
                            }
                            // Live categories are fetched only when the service holds none; a
                            // failed or empty fetch leaves the service's list unchanged.
                            if (service.getXcLiveCats() == null || service.getXcLiveCats().size() <= 0) {
                                try {
                                    cats = xc.getLiveCategories();
                                } catch (Exception e22) {
                                    e22.printStackTrace();
                                    cats = null;
                                }
                                if (cats != null && cats.size() > 0) {
                                    service.setXcLiveCats(cats);
                                }
                            }
                        } else if (service.getServiceType() == 1006) {
                            if (isCancelled()) {
                                break;
                            }
                            // Finds the HDHomeRun device by the stored base URL and builds a
                            // playlist from its lineup URL; any exception here reports Data
                            // Error!! and skips the service unstamped.
                            try {
                                HdHomeRunManager h = HdHomeRunManager.getInstance();
                                h.init(appContext, this.playlistUrl);
                                this.playlistUrl = HdHomeRunManager.buildPlaylist(h.findDeviceByBaseUrl(this.playlistUrl).LineupURL);
                            } catch (Exception e23) {
                                e23.printStackTrace();
                                SyncListener syncListener2 = this.listener;
                                if (syncListener2 != null) {
                                    syncListener2.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            if (isCancelled()) {
                                break;
                            }
                            // A null playlist reports Playlist Error!! and skips the service.
                            if (this.playlistUrl == null) {
                                SyncListener syncListener3 = this.listener;
                                if (syncListener3 != null) {
                                    syncListener3.onProgress("All Services", this.activeServices.size(), "Playlist Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            if (isCancelled()) {
                                break;
                            }
                            try {                                        
                                inputStream = this.playlistLoader.stringToStream(this.playlistUrl);
                            } catch (Exception e24) {
                                e24.printStackTrace();
                                SyncListener syncListener5 = this.listener;
                                if (syncListener5 != null) {
                                    syncListener5.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                        } else if (service.getServiceType() == 1007) {
                            if (isCancelled()) {
                                break;
                            }
                            try {
                                // Jellyfin services get an M3U built by JellyfinClient from the
                                // stored URL, then take the same null check and stream steps as
                                // HDHomeRun.
                                this.playlistUrl = new JellyfinClient(appContext, service.getPlaylistUrl()).buildM3u();
                            } catch (Exception e26) {
                                e26.printStackTrace();
                                SyncListener syncListener6 = this.listener;
                                if (syncListener6 != null) {
                                    syncListener6.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            if (isCancelled()) {
                                break;
                            }
                            if (this.playlistUrl == null) {
                                SyncListener syncListener7 = this.listener;
                                if (syncListener7 != null) {
                                    syncListener7.onProgress("All Services", this.activeServices.size(), "Playlist Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            if (isCancelled()) {
                                break;
                            }
                            try {
                                inputStream = this.playlistLoader.stringToStream(this.playlistUrl);
                            } catch (Exception e27) {
                                e27.printStackTrace();
                                SyncListener syncListener8 = this.listener;
                                if (syncListener8 != null) {
                                    syncListener8.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                        } else if (service.getServiceType() != 1004) {
                            if (isCancelled()) {
                                break;
                            }
                            String localPath;
                            try {
                                localPath = PlaylistCache.getPlaylistUrl(appContext, "m3u", this.playlistUrl);
                                this.playlistUrl = localPath;
                            } catch (Exception e28) {
                                e28.printStackTrace();
                                SyncListener syncListener9 = this.listener;
                                if (syncListener9 != null) {
                                    syncListener9.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            // A null path or stream ends in the same error report and skip as an
                            // exception, so ChannelImporter is never given a null stream for these
                            // types.
                            if (localPath == null) {
                                SyncListener syncListener10 = this.listener;
                                if (syncListener10 != null) {
                                    syncListener10.onProgress("All Services", this.activeServices.size(), "Playlist Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            try {
                                Uri uri = Uri.parse(localPath);
                                inputStream = playlistLoader.openStream(appContext, uri);
                            } catch (Exception e29) {
                                e29.printStackTrace();
                                SyncListener syncListener11 = this.listener;
                                if (syncListener11 != null) {
                                    syncListener11.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                            if (inputStream == null) {
                                SyncListener syncListener12 = this.listener;
                                if (syncListener12 != null) {
                                    syncListener12.onProgress("All Services", this.activeServices.size(), "Data Error!!", this.activeServices.size());
                                }
                                continue;
                            }
                        }
                        // Checked after the source is ready, so a cancel during a slow download is
                        // seen before the import.
                        if (isCancelled()) {
                            break;
                        }   
                        SharedPreferences settings = SettingsPrefs.getPreferences(appContext);                                     
                        this.dataCache = new AppPrefs(settings);
                        try {
                            String str = service.getServiceName();
                            // A failed import gives no list, so the service adds no channels
                            // and keeps its stored ones, but is still stamped below.
                            tempChans = ChannelImporter.loadChannels(inputStream, appContext,  dataCache, service);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            tempChans = null;
                        }
                        if (isCancelled()) {
                            break;
                        }
                        // Only a non-null list counts as synced; an empty list still removes the
                        // hash, so that service's stored rows become deletable.
                        if (tempChans != null) {
                            this.channels.addAll(tempChans);
                            unsyncedHashes.remove(Long.valueOf(service.getHashCode()));
                        }
                        // Stamped whether or not the import returned channels, which changes
                        // whether the service is due next run; services that left through continue
                        // above keep their old value.
                        service.setServiceEpgLastUpdate(System.currentTimeMillis());
                        try {
                            // A short pause between services; an interrupt only prints and the
                            // loop goes on.
                            Thread.sleep(100);
                        } catch (InterruptedException e25) {
                            e25.printStackTrace();
                        }
                    }
                }
            }
                
            // With no channels loaded, no existing row is touched, the final counts are not sent
            // and onComplete is not called, though the method still returns true.
            if (this.channels.size() > 0) {
                ChannelSyncReporter reporter = new ChannelSyncReporter(this, appContext);
                String packageName = appContext.getPackageName();  
                int insertCount = 0;
                int updateCount = 0;
                ContentResolver resolver = appContext.getContentResolver();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // dbChannelMap holds the rows that may still be deleted; dbChannelIds maps every
                // row's originalNetworkId to its row id to choose between update and insert.
                ConcurrentSkipListMap<Long, ChannelInfo> dbChannelMap = new ConcurrentSkipListMap<>();
                ConcurrentSkipListMap<Long, Long> dbChannelIds = new ConcurrentSkipListMap<>();
                Uri channelsUri = ChannelUriHelper.buildChannelsUriForInput(this.inputId);
                ArrayList<ChannelInfo> allChannels = new ArrayList<>();
                try {
                     // Reads every channel row of this input; a failed query leaves allChannels
                     // empty, so every loaded channel is inserted as new and nothing is deleted.
                     Cursor channelsCursor = resolver.query(channelsUri,  ChannelInfo.PROJECTION, null,  null, null);
                     if (channelsCursor != null) {
                         try {
                             if (channelsCursor.moveToFirst()) {
                                 do {
                                     allChannels.add(ChannelInfo.fromCursor(channelsCursor));
                                 } while (channelsCursor.moveToNext());
                             }
                         } catch (Throwable th) {
                             try {
                                 channelsCursor.close();
                             } catch (Throwable th2) {
                                 th.addSuppressed(th2);
                             }
                             throw th;
                         }
                     }
                     if (channelsCursor != null) {
                         channelsCursor.close();
                     }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (ChannelInfo channel : allChannels) {
                    // Rows with id 0 are left out of matching, so they are never updated or
                    // deleted. Rows of an unsynced service can be updated but are not deleted.
                    if (channel.id != 0) {
                        if (!unsyncedHashes.contains(channel.playlistId)) dbChannelMap.put(channel.originalNetworkId, channel);
                        // When two rows share an originalNetworkId, the later one replaces the
                        // earlier in both maps, so the earlier is neither updated nor deleted.
                        dbChannelIds.put(channel.originalNetworkId, channel.id);
                    }
                }
                // The rows are no longer needed once the two maps hold them.
                allChannels.clear();
                // Lazily creates the shared ArtworkCache used for logos and, on cancel, to stop
                // downloads.
                if (ArtworkCache.instance == null) {
                    ArtworkCache.instance = new ArtworkCache();
                }
                ArtworkCache artworkCache = ArtworkCache.instance;        
                for (ChannelInfo channel : this.channels) {
                    Uri channelUri = null;
                    ContentValues contentValues = new ContentValues();
                    // input_id is set before and after putAll so the task's input is used when the
                    // channel has none; package_name defaults to this app's package and type to
                    // TYPE_OTHER.
                    contentValues.put("input_id", this.inputId);
                    contentValues.putAll(channel.toContentValues());
                    if (channel.packageName == null) {
                        contentValues.put("package_name", packageName);
                    }
                    if (channel.inputId == null) {
                        contentValues.put("input_id", this.inputId);
                    }
                    if (channel.type == null) {
                        contentValues.put("type", "TYPE_OTHER");
                    }
                    
                    // Loaded channels with the same originalNetworkId all update the same row; if
                    // there is none, each is inserted, since inserted rows are not added to
                    // dbChannelIds.
                    Long existingChannelId = dbChannelIds.get(channel.originalNetworkId);
                    if (existingChannelId != null ) {

                        contentValues.put("_id", existingChannelId);
                        try {
                             channelUri = ChannelUriHelper.buildChannelUri(existingChannelId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // If the row URI cannot be built the channel is skipped and its row stays
                        // in dbChannelMap, so it is deleted later.
                        if (channelUri != null ) {
                            resolver.update(channelUri, contentValues, null, null);
                            updateCount++;
                            // Removing the matched row here is what keeps it out of the delete
                            // pass.
                            dbChannelMap.remove(channel.originalNetworkId);
                        } else {
                            continue;
                        }

                    } else {
                        try {
                            contentValues.put("browsable", 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {                            
                         	channelUri = resolver.insert(ChannelUriHelper.Channels.CONTENT_URI, contentValues);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A failed or null insert skips the logo and is not counted.
                        if (channelUri == null) {
                            continue;
                        }
                        insertCount++;
                    }
                
                
                	// For an update the logo goes to the built row URI, for an insert to the URI
                	// the provider returned.
                	if (channel.channelLogo != null && !TextUtils.isEmpty(channel.channelLogo)) {
                        try {                         
                            MediaExecutor executor;
                            // The MediaExecutor singleton is created under a class lock so
                            // concurrent callers share one instance.
                            synchronized (MediaExecutor.class) {
                                if (MediaExecutor.instance == null) {
                                    MediaExecutor.instance = new MediaExecutor();
                                }
                                executor = MediaExecutor.instance;
                            }
                            executor.schedule(appContext, artworkCache, ChannelUriHelper.buildChannelLogoUri(channelUri),  channel.channelLogo);  
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Reports at every hundredth update or insert, e.g. at 100 and 200 updates;
                    // the check runs on each channel, so it repeats while either count rests on a
                    // multiple of 100.
                    if (updateCount > 1 && updateCount % 100 == 0 || insertCount > 1 && insertCount % 100 == 0) {
                        reporter.reportCounts(0, updateCount, insertCount);                          
                    }  
                }        
                // stop any logo downloads still queued or running when the task was cancelled
                if (isCancelled()) artworkCache.httpClient.dispatcher().cancelAll();
                for (int i = 0; i < operations.size(); i += 100) {
                    int sliceEnd = i + 100;
                    int sliceEnd2 = sliceEnd > operations.size() ? operations.size() : sliceEnd;
                    ArrayList<ContentProviderOperation> sub = new ArrayList<>(operations.subList(i, sliceEnd2));
                    reporter.reportCounts(0, updateCount, insertCount);                       
                    try {                            
                            resolver.applyBatch("com.galmetix.media.tv",sub);
                    } catch (Exception e) {
                            e.getMessage();
                    }
               }
                operations.clear();
                try {
                    System.runFinalization();
                } catch (Exception e) {}
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception e) {}
                try {
                    System.gc();
                } catch (Exception e) {}

                // channels left in the map were not in any loaded playlist and get deleted
                long deletedCount = dbChannelMap.size();
                reporter.reportCounts(deletedCount, updateCount, insertCount);                         
                ArrayList<ContentProviderOperation> deleteOpsST = new ArrayList<>();
                    // Each remaining entry yields two operations: the channel's programs first,
                    // then the channel row itself.
                    for (Map.Entry<Long, ChannelInfo> entry : dbChannelMap.entrySet()) {
                        Uri uri = ChannelUriHelper.buildChannelUri(entry.getValue().id);
                        if (!ChannelUriHelper.isChannelUri(uri)) {
                            throw new IllegalArgumentException("Not a channel: " + uri);
                        }
                        long channelId = ContentUris.parseId(uri);     
                        deleteOpsST.add(ContentProviderOperation.newDelete(ChannelUriHelper.buildProgramsUriForChannel(channelId)).build());
                        deleteOpsST.add( ContentProviderOperation.newDelete(uri).build());
                        long lastProgramAdTimeMs = entry.getValue().id;
                        Context context5 = reporter.context;
                        // Also removes the companion library's entry keyed by the row id, e.g.
                        // last_program_ad_time_ms42 for row 42.
                        SharedPreferences.Editor editor = context5.getSharedPreferences("galmetix.media.tv.companionlibrary", 0).edit();
                        editor.remove("last_program_ad_time_ms" + lastProgramAdTimeMs);
                        editor.apply();
                    }
                    // Applied in batches of 100 operations, which is 50 channels; because each
                    // channel adds an even pair, a channel's two deletes never fall into different
                    // batches.
                    for (int i = 0; i < deleteOpsST.size(); i += 100) {                        
                        int sliceEnd = i + 100;
                        int sliceEnd2 = sliceEnd > deleteOpsST.size() ? deleteOpsST.size() : sliceEnd;
                        ArrayList<ContentProviderOperation> sub = new ArrayList<>(deleteOpsST.subList(i, sliceEnd2));
				        // The first argument here is sliceEnd2, the number of delete operations
				        // covered so far, e.g. 120 operations report 100 and then 120.
				        reporter.reportCounts(sliceEnd2, updateCount, insertCount);   				        			                        
                        try {                            
                            // A failed batch is dropped and the next batch is still applied.
                            resolver.applyBatch("com.galmetix.media.tv",sub);
                        } catch (Exception e) {
                            e.getMessage();
                        } 
                    }

                    deleteOpsST.clear();
                    dbChannelMap.clear();
                    dbChannelIds.clear();
                    try {
                        System.runFinalization();
                    } catch (Exception e) {}
                    try {
                        Runtime.getRuntime().gc();
                    } catch (Exception e) {}
                    try {
                        System.gc();
                    } catch (Exception e) {}
                               
                // Total counts every loaded channel, including ones skipped above or sharing a
                // row.
                String countsStr = "Total: " + this.channels.size() + ", New: " + insertCount + ", Updated: " + updateCount + ", Deleted: " + deletedCount;
                if (this.listener != null) {
                   this.listener.onProgress("CHANNELS", 0, countsStr, 0);
                   // onComplete is only called from here, after a write phase.
                   this.listener.onComplete();
                }     
            }      
            // True whenever any service was due, even if nothing was loaded or written.
            return true;
        }
        // With no due services the result is false and the provider is not touched.
        return false;
    }

@Override
public final void onProgressUpdate(Integer... nums) { }

@Override
public final void onPostExecute(Boolean success) {
    }
@Override
public final void onCancelled() {

}
}
