/*
 * Keeps the recording list in memory and mirrors it into the schedules table: the constructor
 * loads the rows, and every change rewrites the whole table in save, which then starts a
 * PlaybackController. Every public method synchronizes on the manager, so the list, nextId and the
 * database writes stay consistent across threads. canRecord answers for the present moment using
 * the input's tuner count, while getConflictingRecordings walks a time range using the tuner_count
 * setting.
 */
package app.iptv.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.playback.PlaybackController;
import app.recording.data.Recording;
import app.tv.playback.AppComponents;
import prefs.SettingsPrefs;

import com.google.gson.Gson;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.Program;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tvinput.TvInputInfo;

/**
 * The DVR schedule: the recordings asked for from the Live TV screen and the DVR dialogs, kept in
 * the DVR database (dvr.db, table schedules, one row a recording). A channel can be recorded when
 * its input records and has a tuner free for it.
 */
public final class RecordingManager {
    public static final String DATABASE_NAME = "dvr.db";
    public static final String TABLE_SCHEDULES = "schedules";

    /** The DVR database: each schedule row holds its title and the whole recording as JSON. */
    public static final class DvrDatabase extends SQLiteOpenHelper {
        public DvrDatabase(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULES
                    + " (_id INTEGER PRIMARY KEY, title TEXT, recording TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public final Context context;
    public final Gson gson = new Gson();
    /**
     * The in-memory copy that every query reads; after load the database is only written from it,
     * never read again.
     */
    public final ArrayList<Recording> recordings = new ArrayList<>();
    public final DvrDatabase database;
    /**
     * The next id to hand out. load raises it above every stored id, and it only ever increases,
     * so new recordings get fresh ids.
     */
    public long nextId = 1;

    public RecordingManager(Context context) {
        // The application context is kept, so the manager keeps no activity alive.
        this.context = context.getApplicationContext();
        this.database = new DvrDatabase(this.context);
        load();
    }

    private synchronized void load() {
        try (Cursor cursor = database.getReadableDatabase().query(TABLE_SCHEDULES,
                new String[] {"recording"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // A row whose JSON yields null is skipped instead of adding a null entry.
                Recording stored = gson.fromJson(cursor.getString(0), Recording.class);
                if (stored != null) {
                    recordings.add(stored);
                }
            }
        }
        // Stored ids 3 and 7 leave nextId at 8; with no rows it stays at 1.
        for (Recording recording : recordings) {
            nextId = Math.max(nextId, recording.id + 1);
        }
    }

    /** Stores the schedule and re-arms the alarm of the next recording. */
    private synchronized void save() {
        // Every row is deleted and reinserted inside one transaction, so an exception before
        // setTransactionSuccessful rolls back to the old rows.
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_SCHEDULES, null, null);
            for (Recording recording : recordings) {
                ContentValues row = new ContentValues();
                row.put("_id", recording.id);
                row.put("title", recording.programTitle);
                row.put("recording", gson.toJson(recording));
                db.insert(TABLE_SCHEDULES, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after every successful write, while the manager's lock is still held.
        new PlaybackController(context, this).start();
    }

    /** Whether the channel's input records and has a tuner that no recording is using now. */
    public synchronized boolean canRecord(Channel channel) {
        // Passthrough channels, and inputs that are unknown or can't record, are refused before
        // any tuner counting.
        if (channel == null || channel.isPassthrough()) {
            return false;
        }
        TvInputInfo info = AppComponents.from(context).getPreferences().getInputInfo(channel.getInputId());
        if (info == null || !info.canRecord()) {
            return false;
        }
        long now = System.currentTimeMillis();
        int busy = 0;
        // overlaps(now, now) counts the recordings running at this instant on the same input; with
        // 2 tuners and 2 such recordings the answer is false.
        for (Recording recording : recordings) {
            if (channel.getInputId().equals(recording.inputId) && recording.overlaps(now, now)) {
                busy++;
            }
        }
        return busy < info.getTunerCount();
    }

    /** The recording running now on the channel, or null. */
    public synchronized Recording getRecordingForChannel(long channelId) {
        long now = System.currentTimeMillis();
        for (Recording recording : recordings) {
            // If several recordings overlap, the first match in list order wins.
            if (recording.channelId == channelId && recording.overlaps(now, now)) {
                return recording;
            }
        }
        return null;
    }

    /** Ends a running recording now: its end becomes the current time. */
    public synchronized void stopRecording(Recording recording) {
        // An unknown recording is ignored and nothing is saved.
        int index = recordings.indexOf(recording);
        if (index < 0) {
            return;
        }
        Recording.Builder builder = copy(recording);
        // The end can't fall before the start: stopping before a recording has begun sets its end
        // equal to its start. Post-padding is cleared so the recording doesn't run past now.
        builder.endTimeMs = Math.max(recording.startTimeMs, System.currentTimeMillis());
        builder.postPaddingMs = 0;
        // Replaced in place, so its position, id and other fields stay the same.
        recordings.set(index, builder.build());
        save();
    }

    public synchronized void removeRecording(Recording recording) {
        // Saves only when something was actually removed.
        if (recordings.remove(recording)) {
            save();
        }
    }

    /** Records the channel from start to end. */
    public synchronized Recording scheduleChannelRecording(Channel channel, long startTimeMs, long endTimeMs) {
        // Gets a fresh id and the channel's display name as its title; no program or padding is
        // set here.
        Recording.Builder builder = Recording.builder(channel.getInputId(), channel.getId(), startTimeMs, endTimeMs);
        builder.id = nextId++;
        builder.programTitle = channel.getDisplayName();
        Recording recording = builder.build();
        recordings.add(recording);
        save();
        return recording;
    }

    /**
     * Records the program, whose times already include the padding: it starts startEarlyMs before
     * the program proper and ends endLateMs after it; the recording keeps the program's own times
     * and the padding apart.
     */
    public synchronized Recording scheduleProgram(Program program, long startEarlyMs, long endLateMs) {
        // With no known channel the input id stays null, and canRecord's per-input count never
        // matches such a recording.
        Channel channel = AppComponents.from(context).getChannelDataManager().getChannel(program.getChannelId());
        String inputId = channel == null ? null : channel.getInputId();
        // Program times 1000 to 5000 with startEarlyMs 200 and endLateMs 300 give a recording from
        // 1200 to 4700, with the padding of 200 and 300 kept separately.
        Recording.Builder builder = Recording.builder(inputId, program.getChannelId(),
                program.getStartTimeUtcMillis() + startEarlyMs, program.getEndTimeUtcMillis() - endLateMs);
        builder.id = nextId++;
        builder.programId = program.getId();
        builder.type = Recording.TYPE_PROGRAM;
        builder.programTitle = program.getTitle();
        builder.episodeTitle = program.getEpisodeTitle();
        builder.programDescription = program.getDescription();
        builder.programLongDescription = program.getLongDescription();
        builder.setPrePadding(startEarlyMs);
        builder.setPostPadding(endLateMs);
        Recording recording = builder.build();
        recordings.add(recording);
        save();
        return recording;
    }

    /**
     * The recordings overlapping start to end that get no tuner (what a new recording of the
     * channel there leaves unrecorded). At each moment the tuners (the "tuner_count" setting that
     * the input publishes) go to the recordings in the order they were scheduled; recordings of a
     * channel that already has a tuner then share it.
     */
    public synchronized List<Recording> getConflictingRecordings(long channelId, long startTimeMs, long endTimeMs) {
        // Two tuners are assumed when the setting is absent.
        int tuners = SettingsPrefs.get(context).getInt("tuner_count", 2);
        ArrayList<Recording> inOrder = new ArrayList<>(recordings);
        // Ids rise with each new schedule, so sorting by id restores scheduling order, which
        // decides who gets a tuner first.
        inOrder.sort((a, b) -> Long.compare(a.id, b.id));
        ArrayList<Recording> conflicts = new ArrayList<>();
        for (Recording candidate : inOrder) {
            if (!candidate.overlaps(startTimeMs, endTimeMs)) {
                continue;
            }
            // The moments at which the set of running recordings can grow: each start in range.
            long moment = Math.max(startTimeMs, candidate.startTimeMs - candidate.prePaddingMs);
            // Subtracting prePaddingMs starts the check at the padded start, and max keeps it
            // inside the requested range.
            HashSet<Long> tunedChannels = new HashSet<>();
            for (Recording running : inOrder) {
                if (!running.overlaps(moment, moment + 1)) {
                    continue;
                }
                // A recording on an already tuned channel shares that tuner, another one takes a
                // free tuner, and the rest become conflicts, each listed once. With 2 tuners and
                // recordings on channels A, B, C and a second A all running at one moment, only
                // the C recording conflicts.
                if (tunedChannels.contains(running.channelId) || tunedChannels.size() < tuners) {
                    tunedChannels.add(running.channelId);
                } else if (!conflicts.contains(running)) {
                    conflicts.add(running);
                }
            }
        }
        return conflicts;
    }

    /** The recordings that get no tuner while the program is recorded. */
    public synchronized List<Recording> getProgramConflicts(Program program) {
        // Uses the program's own times, with no padding added.
        return getConflictingRecordings(program.getChannelId(), program.getStartTimeUtcMillis(), program.getEndTimeUtcMillis());
    }

    public synchronized List<Recording> getRecordings() {
        // A copy, so callers can iterate it without the lock, and changes they make don't touch
        // the schedule.
        return new ArrayList<>(recordings);
    }

    /**
     * Carries every field over so that stopRecording changes only what it sets; any field left out
     * here would be lost when a recording is stopped.
     */
    private static Recording.Builder copy(Recording r) {
        Recording.Builder b = Recording.builder(r.inputId, r.channelId, r.startTimeMs, r.endTimeMs);
        b.id = r.id;
        b.programId = r.programId;
        b.prePaddingMs = r.prePaddingMs;
        b.postPaddingMs = r.postPaddingMs;
        b.scheduleId = r.scheduleId;
        b.seriesId = r.seriesId;
        b.type = r.type;
        b.channelLogoUrl = r.channelLogoUrl;
        b.programTitle = r.programTitle;
        b.programDescription = r.programDescription;
        b.programLongDescription = r.programLongDescription;
        b.episodeTitle = r.episodeTitle;
        b.episodeDisplayNumber = r.episodeDisplayNumber;
        b.seasonDisplayNumber = r.seasonDisplayNumber;
        return b;
    }
}
