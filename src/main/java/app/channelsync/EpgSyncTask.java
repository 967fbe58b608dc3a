/*
 * Gathers EPG data for one IPTV service and hands the outcome to the fetcher's listeners. Under a
 * lock on the shared PlaylistLoader settings, call() first lets the branch for the service type
 * (1007 Jellyfin, 1006 device guide, 1004 portal) produce an import result and push a
 * "|...JSON.EPG" marker, or a URL, into an ordered source list. It then appends any usable EPG1 to
 * EPG4 URLs. The size of that list decides the result: several sources are walked and imported one
 * by one, a single source is imported or its marker's result reused, and the shared loader.session
 * is the fallback. After the lock is released, a SyncWatchdog thread is started on the result and
 * the listeners are notified in three passes.
 */
package app.channelsync;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.iptv.ChannelProgramBuilder;
import app.iptv.JellyfinClient;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import app.json.HdHomeRunManager;
import app.json.PortalClient;
import com.solrorio.tuner.sync.EpgDataFetcher;
import com.solrorio.tuner.util.EpgParser;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jellyfin.sdk.model.api.AuthenticationResult;

public final class EpgSyncTask implements Callable {
    /**
     * Supplies the Android context and the listener set; its intervalMillis is also counted down
     * by the SyncWatchdog this task starts.
     */
    public final EpgDataFetcher syncManager;

    public final IptvService service;

    /**
     * When null, XMLTV sources are imported in full; otherwise importXmltvWithEpgIds is given this
     * list to restrict the import.
     */
    public final List channelFilter;

    /**
     * Passed unchanged to every listener's onSyncProgress after the import.
     */
    public final long startTime;

    public EpgSyncTask(
            EpgDataFetcher syncManager,
            IptvService service,
            List channelFilter,
            long startTime,
            long rangeStart,
            long rangeEnd) {
        super();
        this.syncManager = syncManager;
        this.service = service;
        this.channelFilter = channelFilter;
        this.startTime = startTime;
    }

    @Override
    public final Object call() {
        EpgDataFetcher syncManager = this.syncManager;
        IptvService service = this.service;
        List channelFilter = this.channelFilter;
        long startTime = this.startTime;
        // getClass() on a null syncManager throws NullPointerException here, so a missing fetcher
        // fails before the lock is taken.
        syncManager.getClass();
        final PlaylistLoader loader = EpgDataFetcher.settings;
        Context context = syncManager.context;
        EpgParser.ImportResult result;
        // The lock is the static EpgDataFetcher.settings object, so tasks for different services
        // run their imports one at a time; loader.session, loader.macPortal and the static
        // PortalClient fields used below are shared between them.
        synchronized (loader) {
            List items = Collections.synchronizedList(new ArrayList());
            List programs = Collections.synchronizedList(new ArrayList());
            // Filled in order: at most one marker or portal URL from the service-type branches,
            // then EPG1 to EPG4 in turn. Both the merge loop and the single-source checks read
            // this order.
            List<String> sources = new ArrayList<>();
            // Results of the Jellyfin, device-guide and portal branches; each stays null when its
            // branch is skipped or fails.
            EpgParser.ImportResult importResult = null;
            EpgParser.ImportResult importResult2 = null;
            EpgParser.ImportResult importResult3 = null;

            // Jellyfin service
            if (service.getServiceType() == 1007) {
                try {
                    final JellyfinClient client =
                            new JellyfinClient(
                                    context, service.getPlaylistUrl());
                    AuthenticationResult loginResult =
                            client.loginForResult(
                                    service.getXcUsername(),
                                    service.getXcPassword());
                    Objects.toString(loginResult.getUser().getId());
                    loginResult.getAccessToken();

                    ChannelProgramBuilder builder = new ChannelProgramBuilder(client);
                    // These run in order, because buildGuide reads items and programsByChannel,
                    // which the earlier calls fill.
                    builder.loadItems();
                    builder.collectIds();
                    builder.loadProgramsByChannel();
                    importResult = builder.buildGuide(builder.items, builder.programsByChannel);
                    // The marker is added only after buildGuide returns, so a failed login or
                    // build leaves no Jellyfin entry in sources.
                    sources.add("|JELLYFIN.JSON.EPG");
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            // HDHomeRun service
            if (service.getServiceType() == 1006) {
                final HdHomeRunManager hdHomeRunManager = HdHomeRunManager.getInstance();
                hdHomeRunManager.init(context, service.getPlaylistUrl());
                final TunerModels.HdHomeRunDevice deviceByBaseUrl =
                        hdHomeRunManager.findDeviceByBaseUrl(service.getPlaylistUrl());
                TunerModels.HdHomeRunDiscover discover;
                try {
                    // If no device matches the URL, deviceByBaseUrl is null and this dereference
                    // throws; the catch turns that into a null discover.
                    discover = hdHomeRunManager.fetchDiscover(deviceByBaseUrl.DiscoverURL);
                } catch (final Exception e) {
                    e.printStackTrace();
                    discover = null;
                }

                boolean checkDeviceAuth;
                try {
                    // A null discover makes this dereference throw as well, which the catch maps
                    // to false, so the guide download below is skipped.
                    checkDeviceAuth =
                            hdHomeRunManager.checkDeviceAuth(
                                    discover.DeviceAuth,
                                    discover.DeviceID);
                } catch (final Exception e) {
                    e.printStackTrace();
                    checkDeviceAuth = false;
                }
                if (checkDeviceAuth) {
                    final Uri guideUri =
                            Uri.parse(
                                    "http://my.hdhomerun.com/api/xmltv.php?DeviceAuth="
                                            + discover.DeviceAuth);
                    // The stream is closed by try-with-resources. Any failure in opening,
                    // decompressing or importing is swallowed, leaving importResult2 null and
                    // adding no marker.
                    try (InputStream stream = PlaylistLoader.openStream(context, guideUri)) {
                        importResult2 =
                                PlaylistLoader.store.importXmltv(
                                        context,
                                        PlaylistLoader.decompressStream(stream),
                                        service);
                        sources.add("|HDHOMERUN.JSON.EPG");
                    } catch (final Exception e) {
                    }
                }
            }

            // MAC portal service
            if (service.getServiceType() == 1004) {
                // Stored on the shared loader so the reachability check and watchdog call below
                // use this same portal instance.
                loader.macPortal = PortalClient.getInstance();
                // When PortalClient.endpointRetried is set, the task waits two seconds before
                // connecting; the flag is cleared either way.
                if (PortalClient.endpointRetried) {
                    try {
                        Thread.currentThread();
                        Thread.sleep(2000L);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PortalClient.endpointRetried = false;
                String source;
                if (PortalClient.connectService(
                        context, loader.macPortal, -1, service)) {
                    try {
                        // The VOD command is preferred; the ITV command is used only when there is
                        // no VOD command, and link stays null if neither exists.
                        final String vodOrderedCommand =
                                PortalClient.getInstance().getVodOrderedCommand();
                        String link = null;
                        if (vodOrderedCommand == null) {
                            final String itvOrderedCommand =
                                    PortalClient.getInstance().getItvOrderedCommand();
                            if (itvOrderedCommand != null) {
                                link = PortalClient.getInstance()
                                        .createLink(itvOrderedCommand);
                            }
                        } else {
                            link = PortalClient.getInstance()
                                    .createVodLink(vodOrderedCommand);
                        }
                        // A null link leaves both static fields with whatever values they held
                        // before.
                        if (link != null) {
                            final String[] parts = link.split("/");
                            if (parts.length <= 4) {
                                PortalClient.xcodesEpgUrlPart = null;
                                PortalClient.xcodesEpgBaseUrl = null;
                            } else {
                                PortalClient.xcodesEpgUrlPart = parts[parts.length - 2];
                                PortalClient.xcodesEpgBaseUrl = parts[parts.length - 3];
                            }
                        }
                    } catch (final Exception e) {
                        // Any failure while building or splitting the link clears both static
                        // fields.
                        e.printStackTrace();
                        PortalClient.xcodesEpgUrlPart = null;
                        PortalClient.xcodesEpgBaseUrl = null;
                    }
                    // The EPG URL is requested only after a successful connect; otherwise source
                    // is null, which sends the code to the JSON fallback.
                    source = PortalClient.getInstance().getEpgUrl(context);
                } else {
                    source = null;
                }
                // A reachable portal EPG URL is treated like an external XMLTV source. If it is
                // empty or unreachable, channels and EPG are fetched as JSON and converted
                // instead.
                if (!TextUtils.isEmpty(source)
                        && loader.macPortal.isServerReachable(source)) {
                    sources.add(source);
                } else {
                    TunerModels.SvrResponse<TunerModels.Channels> channels;
                    try {
                        channels = PortalClient.getInstance().getChannels();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        channels = null;
                    }
                    TunerModels.SvrResponse<TunerModels.Epg> epg;
                    try {
                        epg = PortalClient.getInstance().getEpg("72");
                    } catch (final Exception e) {
                        e.printStackTrace();
                        epg = null;
                    }
                    try {
                        // Either fetch may have failed and passed null here; a throw from the
                        // conversion also leaves importResult3 null.
                        importResult3 = PlaylistLoader.store.importSvrGuide(channels, epg);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        importResult3 = null;
                    }
                    // The marker is added even when importResult3 is null. A lone marker then
                    // falls back to loader.session below, and in the merge loop it adds nothing.
                    sources.add("|MACPORTAL.JSON.EPG");
                    if (loader.macPortal != null
                            && loader.macPortal.getTimeSinceLastRequest() > 1L) {
                        loader.macPortal.getWatchdogEvents();
                    }
                }
            }

            // EPG1 is accepted when it starts with "http" or "file", except for the three
            // ".default" placeholder prefixes checked here; EPG2 to EPG4 get the same scheme test
            // without the placeholder check.
            final boolean b = service.getEPG1() != null
                    && service.getEPG1().startsWith("http");
            if ((b
                    || (service.getEPG1() != null
                            && service.getEPG1().startsWith("file")))
                    && !service.getEPG1().trim().startsWith("http://macportal.default")
                    && !service.getEPG1().startsWith("http://hdhomerun.default")
                    && !service.getEPG1().startsWith("http://jellyfin.default")) {
                sources.add(service.getEPG1());
            }
            if (service.getEPG2() != null
                    && (service.getEPG2().startsWith("http")
                            || service.getEPG2().startsWith("file"))) {
                sources.add(service.getEPG2());
            }
            if (service.getEPG3() != null
                    && (service.getEPG3().startsWith("http")
                            || service.getEPG3().startsWith("file"))) {
                sources.add(service.getEPG3());
            }
            if (service.getEPG4() != null
                    && (service.getEPG4().startsWith("http")
                            || service.getEPG4().startsWith("file"))) {
                sources.add(service.getEPG4());
            }

            // With two or more entries, each marker hands over its branch result. Every other
            // entry is resolved through PlaylistCache to a cached XMLTV location, then opened and
            // parsed; a failed open or parse leaves importResult4 null, so that entry adds
            // nothing.
            if (sources.size() > 1) {
                // Sources are merged here, then the stored session is used as the result
                for (final String entry : sources) {
                    if (entry.contains("|MACPORTAL.EPG")) {
                        continue;
                    }
                    if (entry.contains("|JELLYFIN.JSON.EPG")) {
                        if (importResult != null) {
                            items.addAll(importResult.items);
                            programs.addAll(importResult.extras);
                        }
                        // Nulled once its items are copied, so a repeated marker adds nothing
                        // more.
                        importResult = null;
                    }
                    else if (entry.contains("|HDHOMERUN.JSON.EPG")) {
                        if (importResult2 != null) {
                            items.addAll(importResult2.items);
                            programs.addAll(importResult2.extras);
                        }
                        importResult2 = null;
                    }
                    else if (entry.contains("|MACPORTAL.JSON.EPG")) {
                        if (importResult3 != null) {
                            items.addAll(importResult3.items);
                            programs.addAll(importResult3.extras);
                        }
                        importResult3 = null;
                    }
                    else {
                        EpgParser.ImportResult importResult4 = null;

                        final Uri guideUri = Uri.parse(PlaylistCache.getPlaylistUrl(context, "xmltv", entry));
                        try (InputStream stream = PlaylistLoader.openStream(context, guideUri)) {
                            importResult4 = channelFilter == null
                                    ? PlaylistLoader.store.importXmltv(
                                            context,
                                            PlaylistLoader.decompressStream(stream),
                                            service)
                                    : PlaylistLoader.store.importXmltvWithEpgIds(
                                            context,
                                            PlaylistLoader.decompressStream(stream),
                                            channelFilter,
                                            service);
                        } catch (final Exception e) {
                        }
                        if (importResult4 != null) {
                            items.addAll(importResult4.items);
                            programs.addAll(importResult4.extras);
                        }
                    }
                }
                try {
                    items.clear();
                    programs.clear();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                result = loader.session;
            } else if (sources.size() == 1 && sources.get(0).contains("|HDHOMERUN.JSON.EPG")) {
                result = importResult2 != null ? importResult2 : loader.session;
            } else if (sources.size() == 1 && sources.get(0).contains("|JELLYFIN.JSON.EPG")) {
                result = importResult != null ? importResult : loader.session;
            } else if (sources.size() == 1 && sources.get(0).contains("|MACPORTAL.JSON.EPG")) {
                result = importResult3 != null ? importResult3 : loader.session;
            } else {
                // The imported single source replaces loader.session, so it becomes the shared
                // result for later tasks; if opening or importing throws, the previous session
                // stays. With no sources at all, the existing session is returned untouched.
                if (sources.size() == 1) {
                    final Uri guideUri = Uri.parse(PlaylistCache.getPlaylistUrl(context, "xmltv", sources.get(0)));
                    try (InputStream stream = PlaylistLoader.openStream(context, guideUri)) {
                        loader.session = channelFilter == null
                                ? PlaylistLoader.store.importXmltv(
                                        context,
                                        PlaylistLoader.decompressStream(stream),
                                        service)
                                : PlaylistLoader.store.importXmltvWithEpgIds(
                                        context,
                                        PlaylistLoader.decompressStream(stream),
                                        channelFilter,
                                        service);
                    } catch (final Exception e) {
                    }
                }
                result = loader.session;
            }
        }

        // The watchdog runs on its own thread outside the lock, so its polling does not hold up
        // other sync tasks or the listener calls that follow.
        new Thread(new SyncWatchdog(syncManager, result, service)).start();
        try {
            service.getServiceName();
            ArrayList<?> serviceNames = result.serviceNames;
            if (!serviceNames.isEmpty()) {
                serviceNames.contains(service.getServiceName());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Every listener gets onSyncStarted before any gets onSyncDone, and then onSyncProgress
        // with this task's startTime (the index of its service). Each pass iterates a snapshot of
        // the copy-on-write set, so listeners may register or unregister meanwhile.
        CopyOnWriteArraySet<EpgDataFetcher.FetchListener> listeners = syncManager.listeners;
        for (final EpgDataFetcher.FetchListener listener : listeners) {
            listener.onSyncStarted();
        }
        for (final EpgDataFetcher.FetchListener listener : listeners) {
            listener.onSyncDone();
        }
        for (final EpgDataFetcher.FetchListener listener : listeners) {
            listener.onSyncProgress(startTime);
        }
        // The Callable's value is always null; callers learn of completion only through the
        // listeners.
        return null;
    }
}
