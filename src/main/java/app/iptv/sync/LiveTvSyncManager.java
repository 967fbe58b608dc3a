/*
 * Mirrors live-TV recording timers from Jellyfin-type IPTV services into the app's TunerStore. The
 * constructor waits until both the TunerStore and the channel database are ready, copies the
 * channel list into `channels`, then runs syncTimers once. syncTimers first rewrites the store's
 * existing timers whose input id starts with "jellyfin". It then logs in to services of type 1007
 * and turns their series timers into ScheduledTimer entries, matched to local channels by display
 * name. Next it rewrites stored recordings of type 3 or 4, then fetches one-off timers and builds
 * Recording entries, which it indexes, schedules and persists through the store's executor.
 */
package app.iptv.sync;

import android.content.Context;
import android.text.TextUtils;

import app.iptv.JellyfinClient;
import app.iptv.ProgramLoader;
import app.recording.data.IdGenerator;
import app.recording.data.Recording;
import app.recording.data.ScheduledTimer;
import app.tv.playback.AppComponents;

import com.solrorio.tv.data.Channel;
import utils.DateConverter;
import com.solrorio.tuner.util.IptvServiceLoader;
import storage.RecordingTasks;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.data.ProgramDataManager;
import com.solrorio.tv.util.ChannelUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jellyfin.sdk.model.api.SeriesTimerInfoDto;
import org.jellyfin.sdk.model.api.TimerInfoDto;

public final class LiveTvSyncManager {

    public final Context context;
    /**
     * Taken from the AppComponents singleton in the constructor, like the tuner store and program
     * manager below; the tuner store is cast to TunerStore, so the component must hold that
     * concrete type.
     */
    public final ChannelDataManager channelManager;
    public final TunerStore tunerStore;
    public final ProgramDataManager programManager;

    /**
     * Cleared at the start of every syncTimers pass, so nothing in it survives from one pass to
     * the next.
     */
    public final HashMap cache = new HashMap<>();
    /**
     * Static, so it is shared by all instances; each syncTimers pass replaces it twice with a
     * freshly loaded service list.
     */
    public static ArrayList<IptvService> iptvServices = new ArrayList<>();

    /**
     * Holds the most recently created Jellyfin client; it is reassigned per service in both
     * passes, and the inner loops use it to fetch channel logo URLs.
     */
    public JellyfinClient client =null;

    /**
     * Channel list copied just before each syncTimers call, so timer matching sees the channels as
     * they were when loading finished.
     */
    public final ArrayList<Channel> channels = new ArrayList();

    /**
     * Syncs at once if everything is loaded; otherwise it defers the sync to a one-shot tuner
     * listener and, if needed, to the one-shot database listener.
     */
    public LiveTvSyncManager(Context context) {
        this.context = context;

        AppComponents components = AppComponents.getInstance(context);
        channelManager = components.getChannelManager();
        tunerStore = (TunerStore) components.getTunerStore();
        programManager = components.getProgramManager();

        // Both conditions are required because syncTimers reads the store's timers and recordings
        // and matches timers against the loaded channel list.
        if (tunerStore.ready && channelManager.isDbLoadFinished()) {
            channels.clear();
            channels.addAll(channelManager.getChannelList());
            syncTimers();
        } else {
            // The listener removes itself on its first callback, so a later tuner-ready event does
            // not trigger another sync.
            tunerStore.addListener(new TvInputClient.TunerStoreListener() {
                @Override
                public final void onTunerReady() {
                    tunerStore.removeListener(this);
                    if (channelManager.isDbLoadFinished()) {
                        channels.clear();
                        channels.addAll(channelManager.getChannelList());
                        syncTimers();
                    } else {
                        // The tuner became ready before the channel database finished loading, so
                        // the sync is handed on to dbListener.
                        channelManager.addListener(dbListener);
                    }
                }
            });
        }
    }

    /**
     * One-shot listener: it unregisters itself when loading finishes, and it ignores list and
     * browsable changes, so later channel edits do not start a new sync.
     */
    public final ChannelDataManager.Listener dbListener = new ChannelDataManager.Listener() {
        public final void onLoadFinished() {
            channelManager.removeListener(this);
            channels.clear();
            channels.addAll(channelManager.getChannelList());
            syncTimers();
        }

        public final void onChannelListUpdated() {
        }

        public final void onChannelBrowsableChanged() {
        }
    };

    /**
     * Runs four passes in order: rewrite Jellyfin timers, add series timers, rewrite type 3/4
     * recordings, then add and schedule one-off recordings. The later lookup by label at the
     * recording step relies on the series timers having been added first.
     */
    public final void syncTimers(){
        cache.clear();
        List<Recording> killList = new ArrayList<Recording>();
        List<Recording> allRecordings = new ArrayList<Recording>();
        List<ScheduledTimer> allTimers = new ArrayList<ScheduledTimer>();
        List<ScheduledTimer> updtTimers = new ArrayList<ScheduledTimer>();
        // Hand the Jellyfin timers held by the TunerStore back to it
        List<ScheduledTimer> lstTimers=tunerStore.getScheduledTimers();
        // When the store holds no timers, the replace step is skipped entirely.
        if(!lstTimers.isEmpty()){
            for (ScheduledTimer t : lstTimers) {
                // The prefix check is case-insensitive because the input id is lowercased first;
                // for example, "JellyfinTuner" matches.
                if (t.inputId.toLowerCase().startsWith("jellyfin")){
                    t.toString();
                    allTimers.add(t);
                }
            }
            if(!allTimers.isEmpty()){
                // Replace is called only when at least one Jellyfin timer was found, so the store
                // is left untouched otherwise.
                tunerStore.replaceScheduledTimers(ScheduledTimer.fromList(allTimers));
            }
        }

        // Get All Scheduled SeriesTimers
        ArrayList<ScheduledTimer> updSeriesTimers = new ArrayList<>();
        // Services are reloaded from storage for this pass, so any change made since the last sync
        // is picked up.
        iptvServices = new IptvServiceLoader(context).load();
        if (iptvServices.size() > 0) {
            for (int i = 0; i < iptvServices.size(); i++) {
                List<SeriesTimerInfoDto> arrSeries = new ArrayList<>();
                // Only services of type 1007 that are not named "Deleted" are contacted.
                if (iptvServices.get(i).getServiceType() == 1007) {
                    if (iptvServices.get(i).getServiceName().equals("Deleted") != true) {
                        try {
                            // Construction or login failures are caught and printed, and the loop
                            // continues with whatever `client` then holds.
                            client = new JellyfinClient(context,iptvServices.get(i).getPlaylistUrl());
                            client.login(iptvServices.get(i).getXcUsername(),iptvServices.get(i).getXcPassword());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(client != null) {
                            try{
                                // If the fetch throws, arrSeries stays the empty list created
                                // above, and this service produces no timers.
                                arrSeries= client.getSeriesTimers2();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if(arrSeries.size()>0){
                            for(SeriesTimerInfoDto series : arrSeries){
                                ScheduledTimer st=null;
                                // A null series entry, or an empty channel list, leaves st null,
                                // so nothing is added for that entry.
                                if(series!=null && channels.size()>0){
                                    for(Channel chn: channels){
                                        // A channel matches when its service id is 1007 and its
                                        // display name equals the series' channel name exactly;
                                        // the break below means the first such channel wins.
                                        if(chn.getServiceId()==1007 && (chn.getDisplayName().equals(series.getChannelName()))){
                                            chn.toString();
                                            String logo="";
                                            try{
                                                // The logo stays an empty string when the image URL
                                                // lookup throws.
                                                logo=client.getItemImageUrl2(series.getChannelId());
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            // Both dates default to the current time, which stands
                                            // in for any date that fails to parse.
                                            Date start =new Date();
                                            Date end=new Date();
                                            long ss=0;
                                            long sts=0;
                                            try {
                                                // The start date is converted to text, parsed with
                                                // ProgramLoader's shared date format, and then
                                                // passed through DateConverter.
                                                start=DateConverter.convert(ProgramLoader.dateFormat.parse(series.getStartDate().toString()));
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            try {
                                                end=DateConverter.convert(ProgramLoader.dateFormat.parse(series.getEndDate().toString()));
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            try {
                                                ss=start.getTime();
                                                String ste=start.toString();
                                                ChannelUtils.formatTime(ss, true);

                                                sts=end.getTime();
                                                String es=end.toString();
                                                ChannelUtils.formatTime(sts, true);
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            // Padding defaults to zero seconds when either getter
                                            // throws.
                                            int prepad=0;
                                            int pstpad=0;
                                            try {
                                                prepad=series.getPrePaddingSeconds();
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            try {
                                                pstpad=series.getPostPaddingSeconds();
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            ChannelUtils.formatTime(ss, true);
                                            // Converts padding seconds to milliseconds; for
                                            // example, 120 seconds becomes 120000 ms.
                                            long prePadMillis=TimeUnit.SECONDS.toMillis((long) prepad);
                                            long postPadMillis=TimeUnit.SECONDS.toMillis((long) pstpad);
                                            String description="";
                                            String subtitle="";

                                            // The series name fills both subtitle and description,
                                            // and the overview goes into details.
                                            if(series.getName()!=null) subtitle=series.getName();
                                            if(series.getName()!=null) description=series.getName();
                                            String details="";
                                            if(series.getOverview()!=null) details=series.getOverview();

                                            series.getPriority();
                                            series.getId();
                                            String programid="";
                                            if(series.getProgramId()!=null) programid=series.getProgramId().toString();
                                            if(series.getType()!=null) series.getType();
                                            // The label is "JellyFin/" followed by the series
                                            // name, for example "JellyFin/News"; one-off timers
                                            // later look up their series timer by this same label.
                                            String label="JellyFin/";
                                            if(series.getName()!=null) label=label+series.getName();
                                            List<Program> programList = programManager.getPrograms(chn.getId(),ss);

                                            if (!programList.isEmpty()){
                                                programList.get(0).getId();
                                            }

                                            final String inputId = chn.getInputId();
                                            final long channelId = chn.getId();

                                            // Timer ids come from a shared atomic counter, so each
                                            // timer created in this process gets a distinct,
                                            // increasing id.
                                            final long scheduledTimerId = IdGenerator.SCHEDULED_TIMER.counter.incrementAndGet();
                                            final String picurl=logo;
                                            // Negative padding is clamped to zero; for example,
                                            // -60 s gives -60000 ms, which becomes 0.
                                            final long preRoll=Math.max(0L, prePadMillis);
                                            final long postRoll=Math.max(0L, postPadMillis);

                                            st=new ScheduledTimer(
                                                    scheduledTimerId,
                                                    2305843009213693951L,
                                                    subtitle,
                                                    details,
                                                    null,
                                                    inputId,
                                                    channelId,
                                                    label,
                                                    -1,
                                                    -1,
                                                    0,
                                                    null,
                                                    null,
                                                    picurl,
                                                    0,
                                                    preRoll,
                                                    postRoll
                                            );
                                            // Stops scanning channels after the first match, so
                                            // each series yields at most one timer.
                                            break;
                                        }

                                    }
                                }
                                // Only series that matched a channel produce a timer.
                                if(st!=null) updSeriesTimers.add(st);
                            }
                            // Leaves the service loop after the first service whose series list
                            // was non-empty, so later services are not contacted in this pass.
                            break;
                        }
                    }
                }
            }
        }
        // Adds the collected timers to the store, which may mean adding an empty list.
        tunerStore.addScheduledTimers(ScheduledTimer.fromList(updSeriesTimers));

        // Collect recordings of type 3 or 4 and update them in the store
        ArrayList<Recording> recordings  = tunerStore.getRecordings();
        if (!recordings.isEmpty()){
            for (Recording c : recordings) {
                // Recordings of type 3 or 4 are collected; the one-off pass below creates
                // series-linked recordings as type 4.
                if(c.type==3 || c.type==4) {
                    c.toString();
                    allRecordings.add(c);
                }
            }
            if(!allRecordings.isEmpty()){
                // Rewrites the collected recordings through the store with the boolean flag set to
                // false, and only when at least one was found.
                tunerStore.updateRecordings(false, Recording.toArray(allRecordings));
            }
        }

        // Now get all timers from JellyFin
        ArrayList<Recording> updTimers = new ArrayList<>();
        // Services are reloaded again so that this pass works from current storage.
        iptvServices = new IptvServiceLoader(context).load();
        if (iptvServices.size()>0) {
            for (int i = 0; i < iptvServices.size(); i++) {
                List<TimerInfoDto> allTimerInfos = new ArrayList<TimerInfoDto>();
                if (iptvServices.get(i).getServiceType() == 1007 && (iptvServices.get(i).getServiceName().equals("Deleted") != true)) {
                    try {
                        client = new JellyfinClient(context,iptvServices.get(i).getPlaylistUrl());
                        client.login(iptvServices.get(i).getXcUsername(),iptvServices.get(i).getXcPassword());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(client != null) {
                        try{
                            // If the fetch throws, allTimerInfos stays empty and this service adds
                            // nothing.
                            allTimerInfos= client.getTimers2();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(allTimerInfos.size()>0){
                        for(TimerInfoDto dto : allTimerInfos){
                            Recording recording=null;
                            ScheduledTimer timer =null;
                            dto.getName();
                            if(channels.size()>0) {
                                for (Channel chn : channels) {
                                    // Matches a channel by the same rule as the series pass:
                                    // service id 1007 and an exact display-name match, with the
                                    // first match winning.
                                    if (chn.getServiceId() == 1007 && (chn.getDisplayName().equals(dto.getChannelName()))) {
                                        chn.toString();
                                        String logo="";
                                        try{
                                            logo=client.getItemImageUrl2(dto.getChannelId());
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        Date start =new Date();
                                        Date end=new Date();
                                        long ss=0;
                                        long sts=0;
                                        try {
                                            // Dates come from the timer's program info; if that
                                            // info is null, the exception is caught and the
                                            // current time remains.
                                            start=DateConverter.convert(ProgramLoader.dateFormat.parse(dto.getProgramInfo().getStartDate().toString()));
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        try {
                                            end=DateConverter.convert(ProgramLoader.dateFormat.parse(dto.getProgramInfo().getEndDate().toString()));
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        try {
                                            ss=start.getTime();
                                            String ste=start.toString();
                                            ChannelUtils.formatTime(ss, true);

                                            sts=end.getTime();
                                            String es=end.toString();
                                            ChannelUtils.formatTime(sts, true);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        int prepad=0;
                                        int pstpad=0;
                                        try {
                                            prepad=dto.getPrePaddingSeconds();
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        try {
                                            pstpad=dto.getPostPaddingSeconds();
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        ChannelUtils.formatTime(ss, true);
                                        long prePadMillis=TimeUnit.SECONDS.toMillis((long) prepad);
                                        long postPadMillis=TimeUnit.SECONDS.toMillis((long) pstpad);
                                        String title="";
                                        String description="";
                                        String subtitle="";

                                        // Title comes from the timer name, subtitle from the
                                        // episode title and description from the program overview;
                                        // each stays an empty string when its source is null.
                                        if(dto.getName()!=null) title=dto.getName();
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getEpisodeTitle()!=null) subtitle=dto.getProgramInfo().getEpisodeTitle();
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getSeriesName()!=null) dto.getProgramInfo().getSeriesName();
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getSeasonName()!=null) dto.getProgramInfo().getSeasonName();
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getOverview()!=null) description=dto.getProgramInfo().getOverview();
                                        int episodeNum = 0;
                                        int seasonNum = 0;
                                        // Episode and season numbers default to 0, which the
                                        // builder later stores as the text "0".
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getIndexNumber()!=null ) episodeNum=dto.getProgramInfo().getIndexNumber();
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getParentIndexNumber()!=null ) seasonNum=dto.getProgramInfo().getParentIndexNumber();
                                        dto.getStatus();
                                        if(dto.getType()!=null) dto.getType();
                                        dto.getPriority();
                                        // A non-empty series timer id marks the timer as part of a
                                        // series and selects the first branch below.
                                        String recordSeriesId=dto.getSeriesTimerId();
                                        String programid="";
                                        if(dto.getProgramInfo()!=null && dto.getProgramInfo().getId()!=null) programid=dto.getProgramInfo().getId().toString();

                                        List<Program> programList = programManager.getPrograms(chn.getId(),ss);

                                        // The fallback id is the program id string's hash masked
                                        // to its low 28 bits, so it lies between 0 and 268435455;
                                        // the first local program at the start time replaces it.
                                        long programId=programid.hashCode() & 0xFFFFFFF;
                                        if (!programList.isEmpty()){
                                            programId=programList.get(0).getId();
                                        }
                                        final String inputId = chn.getInputId();
                                        final long channelId = chn.getId();

                                        if (!TextUtils.isEmpty(recordSeriesId)) {
                                            // Looks up the series timer by "JellyFin/" plus this
                                            // timer's name, so the link succeeds only when that
                                            // name equals the series name used for the label.
                                            timer = tunerStore.getScheduledTimer("JellyFin/"+title);
                                            Recording.Builder builder = Recording.builder(inputId, channelId, ss, sts);
                                            builder.channelLogoUrl = logo;
                                            builder.episodeTitle = subtitle;
                                            builder.episodeDisplayNumber = String.valueOf(episodeNum);
                                            builder.seasonDisplayNumber = String.valueOf(seasonNum);
                                            builder.id = programId;
                                            builder.programId = programId;
                                            builder.programDescription = description;
                                            builder.programLongDescription = description;
                                            builder.setPostPadding(postPadMillis);
                                            builder.setPrePadding(prePadMillis);
                                            // Without a matching series timer, scheduleId is 0 and
                                            // seriesId takes the fixed constant; otherwise both
                                            // come from the found timer.
                                            builder.scheduleId = timer == null ? 0L : timer.id;
                                            builder.seriesId = timer == null ? 2305843009213693951L : timer.seriesId;
                                            builder.programTitle = title;
                                            // Series-linked recordings are marked as type 4.
                                            builder.type = 4;
                                            recording = builder.build();
                                        } else {
                                            // In this branch the recording is a standalone one: it
                                            // gets a different fixed seriesId, and no type or
                                            // schedule id is set, so the builder's defaults apply.
                                            Recording.Builder builder = Recording.builder(inputId, channelId, ss, sts);
                                            builder.id = programId;
                                            builder.seriesId = 4611686018427387903L;
                                            builder.channelLogoUrl = logo;
                                            builder.programId = programId;
                                            builder.programDescription = description;
                                            builder.programLongDescription = description;
                                            builder.setPostPadding(postPadMillis);
                                            builder.setPrePadding(prePadMillis);
                                            builder.programTitle = title;
                                            recording = builder.build();
                                        }
                                        break;
                                    }
                                }
                            }
                            // Timers whose channel name matched no local channel are dropped.
                            if(recording!=null) updTimers.add(recording);
                        }
                        // As in the series pass, the loop ends after the first service that
                        // returned any timers.
                        break;
                    }

                }
            }
        }


        // Each built recording is given an id if needed, indexed in the store's maps, scheduled
        // and persisted.
        for (Recording c : updTimers) {
            // The id was set to programId, so a fresh counter id is assigned only when programId
            // ended up as 0.
            if (c.id == 0) {
                c.id = IdGenerator.RECORDING.counter.incrementAndGet();
            }
            // The store's schedule call and the update task both take arrays, so each recording is
            // wrapped in a one-element array.
            Recording recordings2[]=new Recording[1];
            recordings2[0]=c;


            if (c.id == 0) {
                c.id = IdGenerator.RECORDING.counter.incrementAndGet();
            }
            // Indexes by id and, when present, by programId; a later recording with the same key
            // replaces the earlier one in that map.
            tunerStore.recordingsById.put(c.id, c);
            if (c.programId != 0L) {
                tunerStore.recordingsByProgramId.put(c.programId, c);
            }
            // Scheduling happens only when the store is ready, but the persistence task below runs
            // either way.
            if (tunerStore.ready) {
                tunerStore.scheduleRecordings(recordings2);
            }
            // The write runs on the store's executor, and its future is kept in pendingUpdates so
            // that the store can track writes that are still outstanding.
            ListenableFuture<Void> future = new RecordingTasks.RecordingUpdateTask(
                    tunerStore.recordingStore).execute(tunerStore.executor, recordings2);
            tunerStore.pendingUpdates.add(future);
        }

        killList.size();
    }


}
