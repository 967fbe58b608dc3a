package app.iptv.sync;

import android.content.Context;
import android.content.SharedPreferences;

import app.playback.PlaybackController;
import app.recording.data.Recording;
import app.tv.playback.AppComponents;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.Program;

import java.util.ArrayList;
import java.util.List;

import tvinput.TvInputInfo;

/**
 * The DVR schedule: the recordings asked for from the Live TV screen and the DVR dialogs, kept in
 * the "dvr_schedule" preferences. A channel can be recorded when its input records and has a
 * tuner free for it.
 */
public final class RecordingManager {
    public static final String PREFS = "dvr_schedule";
    public static final String KEY_RECORDINGS = "recordings";

    public final Context context;
    public final Gson gson = new Gson();
    public final ArrayList<Recording> recordings = new ArrayList<>();
    public long nextId = 1;

    public RecordingManager(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private synchronized void load() {
        String json = prefs().getString(KEY_RECORDINGS, null);
        if (json != null) {
            List<Recording> stored = gson.fromJson(json, new TypeToken<List<Recording>>() {}.getType());
            if (stored != null) {
                recordings.addAll(stored);
            }
        }
        for (Recording recording : recordings) {
            nextId = Math.max(nextId, recording.id + 1);
        }
    }

    /** Stores the schedule and re-arms the alarm of the next recording. */
    private synchronized void save() {
        prefs().edit().putString(KEY_RECORDINGS, gson.toJson(recordings)).apply();
        new PlaybackController(context, this).start();
    }

    /** Whether the channel's input records and has a tuner that no recording is using now. */
    public synchronized boolean canRecord(Channel channel) {
        if (channel == null || channel.isPassthrough()) {
            return false;
        }
        TvInputInfo info = AppComponents.from(context).getPreferences().getInputInfo(channel.getInputId());
        if (info == null || !info.canRecord()) {
            return false;
        }
        long now = System.currentTimeMillis();
        int busy = 0;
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
            if (recording.channelId == channelId && recording.overlaps(now, now)) {
                return recording;
            }
        }
        return null;
    }

    /** Ends a running recording now: its end becomes the current time. */
    public synchronized void stopRecording(Recording recording) {
        int index = recordings.indexOf(recording);
        if (index < 0) {
            return;
        }
        Recording.Builder builder = copy(recording);
        builder.endTimeMs = Math.max(recording.startTimeMs, System.currentTimeMillis());
        builder.postPaddingMs = 0;
        recordings.set(index, builder.build());
        save();
    }

    public synchronized void removeRecording(Recording recording) {
        if (recordings.remove(recording)) {
            save();
        }
    }

    /** Records the channel from start to end. */
    public synchronized Recording scheduleChannelRecording(Channel channel, long startTimeMs, long endTimeMs) {
        Recording.Builder builder = Recording.builder(channel.getInputId(), channel.getId(), startTimeMs, endTimeMs);
        builder.id = nextId++;
        builder.programTitle = channel.getDisplayName();
        Recording recording = builder.build();
        recordings.add(recording);
        save();
        return recording;
    }

    /** Records the program, starting startEarlyMs before it and ending endLateMs after it. */
    public synchronized Recording scheduleProgram(Program program, long startEarlyMs, long endLateMs) {
        Channel channel = AppComponents.from(context).getChannelDataManager().getChannel(program.getChannelId());
        String inputId = channel == null ? null : channel.getInputId();
        Recording.Builder builder = Recording.builder(inputId, program.getChannelId(),
                program.getStartTimeUtcMillis(), program.getEndTimeUtcMillis());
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

    /** The recordings of the channel that overlap start to end. */
    public synchronized List<Recording> getConflictingRecordings(long channelId, long startTimeMs, long endTimeMs) {
        ArrayList<Recording> conflicts = new ArrayList<>();
        for (Recording recording : recordings) {
            if (recording.channelId == channelId && recording.overlaps(startTimeMs, endTimeMs)) {
                conflicts.add(recording);
            }
        }
        return conflicts;
    }

    /** The recordings on other channels that overlap the program (they compete for tuners). */
    public synchronized List<Recording> getProgramConflicts(Program program) {
        ArrayList<Recording> conflicts = new ArrayList<>();
        for (Recording recording : recordings) {
            if (recording.programId != program.getId()
                    && recording.overlaps(program.getStartTimeUtcMillis(), program.getEndTimeUtcMillis())) {
                conflicts.add(recording);
            }
        }
        return conflicts;
    }

    public synchronized List<Recording> getRecordings() {
        return new ArrayList<>(recordings);
    }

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
