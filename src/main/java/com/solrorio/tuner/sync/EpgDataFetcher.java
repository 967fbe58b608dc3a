/*
 * Runs program-guide work on its own handler thread. Callers post messages to handler, and
 * handleMessage does one of three things: it starts an EpgSyncTask for a fetch request, merges one
 * channel's freshly fetched programs into the programs already stored in the TV provider, or
 * deletes programs that ended before a given time. The merge reads the stored rows with
 * queryPrograms and writes inserts, updates and deletes in content-provider batches. The static
 * buildPrograms turns a channel's guide data from the shared ProgramDatabase into provider-ready
 * programs, or into a one-minute placeholder when there is none. After each merge message,
 * listeners get onDataChanged only when the running flag is clear and no further merge is queued.
 */
package com.solrorio.tuner.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.galmetix.media.tv.companionlibrary.model.ProgramIdHelper;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ProgramDatabase;

import app.keys.GenreParser;

import tvcontract.ChannelUriHelper;

import app.channelsync.EpgSyncTask;

import async.AsyncTask2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage the fetching and refreshing of program data.
 */
public final class EpgDataFetcher implements Handler.Callback {
    /**
     * Shared by every instance and created once, under the class lock, by the first constructor
     * call. buildPrograms reads it statically, so its database lookup is skipped while no
     * EpgDataFetcher has been constructed.
     */
    public static ProgramDatabase programDatabase;
    public static PlaylistLoader settings;
    /**
     * Callbacks registered in listeners. Within this class only onDataChanged is called, and
     * always from the handler thread.
     */
    public interface FetchListener {
        void onDataChanged();
        void onSyncStarted();
        void onSyncProgress(long paramLong);
        void onSyncDone();
    }


    /**
     * Starts false. While it is true, finishing a merge raises no onDataChanged.
     */
    public final AtomicBoolean running;
    public int intervalMillis = 5000;
    /**
     * Copy-on-write, so the notification loop iterates over a snapshot while other threads add or
     * remove listeners.
     */
    public final CopyOnWriteArraySet<FetchListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the looper of a dedicated HandlerThread, so messages are handled one at a time in
     * the order they were queued.
     */
    public final Handler handler;
    public final Context context;


    public EpgDataFetcher(Context context) {
        this.context = context;
        this.settings = PlaylistLoader.getInstance();
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        HandlerThread stringBuilder = new HandlerThread("EpgDataFetcher");
        stringBuilder.start();
        this.handler = new Handler(stringBuilder.getLooper(), this);
        synchronized(EpgDataFetcher.class) {
            if (this.programDatabase == null) {
                this.programDatabase = ProgramDatabase.getInstance(context.getApplicationContext());
            }

        }
        this.programDatabase = programDatabase;
        this.running = new AtomicBoolean();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean z = false;
        Object obj;
        Objects.toString(msg);
        switch (msg.what) {
            case 1:
                obj = msg.obj;
                // Requests built by the shown constructor carry a null channel list and -1 for
                // endTime and scanTime, and these go to EpgSyncTask unchanged.
                FetchRequest request = (FetchRequest) obj;
                List channel = request.channel;
                IptvService iptvService = request.service;
                EpgSyncTask epgSyncTask = new EpgSyncTask(this, iptvService, channel, request.startTime, request.endTime, request.scanTime);
                AsyncTask2.runAsync(epgSyncTask);
                break;
            case 2:
                UpdateRequest updateRequest = (UpdateRequest) msg.obj;
                // A null request or channel skips the merge but still reaches the listener
                // notification below. An empty program list does the same.
                if (!(updateRequest == null || updateRequest.channel == null)) {
                    ChannelInfo epgChannel = updateRequest.channel;
                    List<ProgramInfo> programs = updateRequest.programs;
                    int size = programs.size();
                    FetchListener syncListener = updateRequest.listener;
                    if (size != 0) {
                        ArrayList<ProgramInfo> result = new ArrayList<ProgramInfo>();
                        try {
                            // If the query fails, the merge runs against an empty stored list, so
                            // every new program is inserted.
                            result = queryPrograms(epgChannel);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // i becomes the starting index into the stored list: it counts the stored
                        // programs that end before the first new program starts. Example: stored
                        // programs ending at 9:00, 10:00 and 11:00, with the first new program
                        // starting at 10:30, give i = 2. The merge then begins at the third stored
                        // row, and the first two are neither compared nor deleted.
                        int i = 0;
                        ProgramInfo newProgram = programs.get(0);
                        Iterator it = result.iterator();
                        while (it.hasNext()) {
                            ProgramInfo tmpProgram = (ProgramInfo) it.next();
                            if (tmpProgram.endTimeUtcMillis < newProgram.startTimeUtcMillis) {
                                i++;
                            }
                        }
                        // Merge the new programs into the stored ones: equal ones are kept, overlapping ones
                        // with the same title updated, stored ones ending earlier deleted, the rest inserted.
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        // opCount indexes the new programs and i the stored ones. Each pass
                        // advances one or both, and the loop ends once every new program has been
                        // consumed, so stored programs past that point are left untouched.
                        int opCount = 0;
                        while (opCount < size) {
                            ProgramInfo existedProgram = (i < result.size()) ? result.get(i) : null;
                            boolean isOverlap = false;
                            newProgram = programs.get(opCount);
                            // Once the stored list is used up, each remaining new program is
                            // inserted.
                            if (existedProgram == null || newProgram == null) {
                                isOverlap = true;
                                opCount++;
                                      // insert
                            } else if (existedProgram.equals(newProgram)) {
                                i++;
                                opCount++;
                            } else {
                                isOverlap = false;
                                if (existedProgram.getTitle() != null && newProgram.getTitle() != null) {
                                    try {
                                        // Overlap means equal titles and time ranges that touch or
                                        // intersect, with inclusive bounds. Example: stored
                                        // 10:00-11:00 and new 11:00-11:30 with the same title
                                        // count as overlapping, so the stored row is updated.
                                        if (!TextUtils.equals(existedProgram.getTitle(), newProgram.getTitle()) || existedProgram.startTimeUtcMillis > newProgram.endTimeUtcMillis || newProgram.startTimeUtcMillis > existedProgram.endTimeUtcMillis) {
                                            isOverlap = false;
                                        } else {
                                            isOverlap = true;
                                        }
                                    } catch (Exception ex) {
                                        // nothing
                                    }
                                }
                                if (isOverlap) {
                                    // update
                                    try {
                                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ChannelUriHelper.buildProgramUri(existedProgram.id));
                                        ContentValues contentValues = newProgram.toContentValues();
                                        // The stored row keeps its id and takes all the new
                                        // program's values. Each operation is a yield point, so
                                        // the provider may yield its transaction between
                                        // operations of a long batch.
                                        operations.add(builder.withValues(contentValues).withYieldAllowed(true).build());
                                    } catch (Exception ex) {
                                        // nothing
                                    }
                                    isOverlap = false;
                                    i++;
                                    opCount++;
                                } else if (existedProgram.endTimeUtcMillis < newProgram.endTimeUtcMillis) {
                                    try {
                                        operations.add(ContentProviderOperation.newDelete(ChannelUriHelper.buildProgramUri(existedProgram.id)).withYieldAllowed(true).build());
                                    } catch (Exception ex) {
                                       // nothing
                                    }
                                    isOverlap = false;
                                    i++;
                                } else {
                                    isOverlap = true;
                                    opCount++;
                                }
                            }
                            if (isOverlap) {
                                // insert
                                try {
                                    operations.add(ContentProviderOperation.newInsert(ChannelUriHelper.Programs.CONTENT_URI).withYieldAllowed(true).withValues(newProgram.toContentValues()).build());
                                } catch (Exception ex) {
                                   // nothing
                                }
                            }
                            // A batch is applied once it holds 71 operations, or after the last
                            // new program. A failing batch is dropped along with its operations,
                            // and the merge continues.
                            if (operations.size() > 70 || opCount >= size) {
                                try {
                                    epgChannel.getEventId();
                                    context.getContentResolver().applyBatch("com.galmetix.media.tv", operations);
                                } catch (Exception ex) {
                                   // nothing
                                }
                                operations.clear();
                            }
                        }
                        if (operations.size() > 0) {
                            epgChannel.getEventId();
                            try {
                                context.getContentResolver().applyBatch("com.galmetix.media.tv", operations);
                            } catch (Exception ex) {
                                // nothing
                            }
                            operations.clear();
                        }
                    }
                }
                // Checking hasMessages(2) collapses a burst of queued merges into a single
                // onDataChanged, sent after the last one.
                if ((!this.running.get()) && (!handler.hasMessages(2))) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        ((FetchListener) iterator.next()).onDataChanged();
                    }
                }
                break;
            case 8:
                // msg.obj must be a Long. Every program row on every channel whose
                // end_time_utc_millis is below that value is deleted.
                context.getContentResolver().delete(ChannelUriHelper.Programs.CONTENT_URI,
                        "end_time_utc_millis<?", new String[]{String.valueOf((long) (Long) msg.obj)});
                z = true;
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    /**
     * Payload of message 1. Its only constructor sets service and startTime and fixes the other
     * three fields.
     */
    public static final class FetchRequest {
        public final IptvService service;
        public final List<ChannelInfo> channel;
        public final long startTime;
        public final long endTime;
        public final long scanTime;

        public FetchRequest(long startTime, IptvService iptvService) {
            channel = null;
            service = iptvService;
            this.startTime = startTime;
            endTime = -1L;
            scanTime = -1;
        }
    }

    /**
     * Payload of message 2: one channel and its newly fetched programs. The merge reads programs
     * by index, starting with the first.
     */
    public static final class UpdateRequest {
        public final ChannelInfo channel;
        public final List<ProgramInfo> programs;
        public final FetchListener listener;

        public UpdateRequest(ChannelInfo epgChannel, ArrayList<ProgramInfo> result, FetchListener syncListener) {
            this.channel = epgChannel;
            this.programs = result;
            this.listener = syncListener;
        }
    }

    /**
     * Returns null when the channel has no params or no epg_id, or when a parameter lookup throws
     * MissingParamException. Otherwise a non-zero epg_id loads the guide from programDatabase.
     * Each stored program is copied and re-pointed at the channel's row id, with the logo,
     * categories and genres filled in. If nothing was loaded, the list holds a single placeholder
     * built from the channel's own fields.
     */
    public static ArrayList<ProgramInfo> buildPrograms(ChannelInfo paramEpgChannel) {
        ArrayList<ProgramInfo> result = null;
        ChannelModelData params = paramEpgChannel.getParams();
        if (params != null) {
            try {
                if (params.hasParam("epg_id")) {
                    result = new ArrayList<>();
                    String epgId = (String) params.getParam("epg_id");
                    String genre = (String) params.getParam("channel_genres");
                    // An epg_id of 0 skips the database, which leads straight to the placeholder.
                    long id = Long.parseLong(epgId);
                    if (id != 0L) { // load from db
                        try {
                            if (programDatabase != null)
                                result = programDatabase.getProgramsForChannel(id);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (result.isEmpty()) {
                        ProgramInfo program = new ProgramInfo();
                        program.inputId = paramEpgChannel.inputId;
                        program.channelId = paramEpgChannel.id;
                        program.genreLabel = GenreParser.parse(paramEpgChannel.genre);
                        program.sourceId = paramEpgChannel.sourceId;
                        program.posterArtUri = paramEpgChannel.channelLogo;
                        program.eventId = paramEpgChannel.getEventId();
                        // The placeholder lasts one minute. For example, a start of 1,800,000
                        // gives an end of 1,860,000, so the start-before-end check below passes.
                        long startTime = ChannelImporter.currentHalfHourMillis();
                        long endTime = startTime + TimeUnit.MINUTES.toMillis(1L);
                        program.startTimeUtcMillis = startTime;
                        program.endTimeUtcMillis = endTime;
                        program.canonicalGenres = ChannelImporter.parseStringArray(genre);
                        // contentId is cleared when there is no event id. When there is one,
                        // ProgramIdHelper.createId sets it, but only if no contentId exists yet
                        // and a stream URL is present.
                        if (TextUtils.isEmpty(program.eventId)) {
                            program.contentId = null;
                        } else if (TextUtils.isEmpty(program.contentId) && (!TextUtils.isEmpty(program.streamUrl))) {
                            program.contentId = ProgramIdHelper.createId(program.inputId, program.eventId);
                        }
                        ProgramInfo program2 = new ProgramInfo();
                        // The copy goes into the list, not program itself. The time check reads
                        // program, whose times match the copy.
                        ProgramInfo.copy(program2, program);
                        if (program.startTimeUtcMillis >= program.endTimeUtcMillis) {
                            throw new IllegalArgumentException("This program must have defined start and end times");
                        }
                        result.add(program2);
                    } else {
                        for (int i = 0; i < result.size(); i++) {
                            ProgramInfo sourceItem = result.get(i);
                            ProgramInfo program = new ProgramInfo();
                            ProgramInfo.copy(program, sourceItem);
                            program.state = 1;
                            program.inputId = "";
                            // Stored programmes carry the channel's EPG id; the provider row needs
                            // the channel's row id.
                            program.channelId = paramEpgChannel.id;
                            if ((result.get(i).posterArtUri == null) && paramEpgChannel.getParams().hasParam("channel_logo")) {
                                program.posterArtUri = paramEpgChannel.getParams().getParam("channel_logo").toString();
                            }

                            if (result.get(i).thumbnailUri == null && paramEpgChannel.getParams().hasParam("channel_logo")) {
                                program.thumbnailUri = paramEpgChannel.getParams().getParam("channel_logo").toString();
                            }

                            // Split on commas with no trimming: "News, Sports" gives "News" and "
                            // Sports".
                            program.broadcastGenres = paramEpgChannel.categoriesCsv.split(",");
                            program.canonicalGenres = ChannelImporter.parseStringArray(genre);

                            if (TextUtils.isEmpty(program.eventId)) {
                                program.contentId = null;
                            } else if (TextUtils.isEmpty(program.contentId) && (!TextUtils.isEmpty(program.streamUrl))) {
                                program.contentId = ProgramIdHelper.createId(program.inputId, program.eventId);
                            }
                            ProgramInfo program2 = new ProgramInfo();
                            ProgramInfo.copy(program2, program);
                            // A stored program whose start is not before its end throws
                            // IllegalArgumentException, which is not caught here and leaves the
                            // method.
                            if (program.startTimeUtcMillis >= program.endTimeUtcMillis) {
                                throw new IllegalArgumentException("This program must have defined start and end times");
                            }
                            result.set(i, program2);
                        }
                    }
                }
            } catch (ChannelModelData.MissingParamException missingParamException) {
                result = null;
            }
        }
        return result;
    }


    /**
     * Reads every provider row for the channel's row id through ProgramInfo.PROJECTION and returns
     * the rows in cursor order. A null cursor gives an empty list. On a failure the cursor is
     * closed, any error from closing is attached as suppressed, and the original throwable is
     * rethrown.
     */
    public final ArrayList<ProgramInfo> queryPrograms(ChannelInfo paramEpgChannel) {
        ArrayList<ProgramInfo> result = new ArrayList<>();
        Uri uri = ChannelUriHelper.buildProgramsUriForChannel(paramEpgChannel.id);
        Cursor cursor = context.getContentResolver().query(uri, ProgramInfo.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long startTime = cursor.getLong(2) / 1000L;
                        long endTime = cursor.getLong(3) / 1000L;
                        result.add(ProgramInfo.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                try {
                    cursor.close();
                } catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }
                throw throwable;
            }
        }
        if (cursor != null) {
            cursor.close();
            return result;
        }

        return result;
    }
}
