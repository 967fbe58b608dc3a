/*
 * Process-wide holder, created lazily under the class lock, that builds the Live TV data managers
 * once from the application context. It hands out the same instances through several alias
 * getters. The RecordingManager is made later, on first request. A new PlaybackController or
 * TvInput is built on every call, each wrapping the stored context.
 */
package app.tv.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import app.iptv.sync.RecordingManager;
import app.playback.PlaybackController;

import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.data.ProgramDataManager;
import com.solrorio.tv.util.Preferences;

/**
 * The Live TV app's shared managers, one per process: channels, programs and the TV input
 * preferences. get, from and getInstance are the same lookup.
 */
public final class AppComponents {
    /** The app's own TV input: the in-app TV framework's input service. */
    public static final class TvInput {
        /**
         * The ComponentName built from this class name uses the app's own package name, so only a
         * service inside this package can match.
         */
        public static final String SERVICE_CLASS = "com.solrorio.tuner.tv.service.CTvInputService";
        public final Context context;

        public TvInput(Context context) {
            this.context = context;
        }

        /** True when the input service is part of the installed app. */
        public boolean isAvailable() {
            try {
                // getServiceInfo throws NameNotFoundException when the manifest declares no such
                // service, which turns the lookup into a yes/no check; flags 0 asks for no extra
                // data.
                context.getPackageManager().getServiceInfo(new ComponentName(context, SERVICE_CLASS), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Assigned only inside the synchronized getInstance, and never replaced once set.
     */
    private static AppComponents instance;

    public final Context context;
    public final Preferences preferences;
    public final ChannelDataManager channelDataManager;
    public final ProgramDataManager programDataManager;
    private RecordingManager recordingManager;

    private AppComponents(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the activity
        // or service that first asked for it.
        this.context = context.getApplicationContext();
        this.preferences = new Preferences(this.context);
        this.channelDataManager = new ChannelDataManager(this.context);
        this.programDataManager = new ProgramDataManager(this.context);
    }

    /**
     * The context from the first call builds the managers, and the contexts of later calls are
     * ignored.
     */
    public static synchronized AppComponents getInstance(Context context) {
        if (instance == null) {
            instance = new AppComponents(context);
        }
        return instance;
    }

    public static AppComponents get(Context context) {
        return getInstance(context);
    }

    public static AppComponents from(Context context) {
        return getInstance(context);
    }

    /**
     * The result is not cached: each call returns a new TvInput wrapping the application context.
     */
    public TvInput getTvInput() {
        return new TvInput(context);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public ChannelDataManager getChannelDataManager() {
        return channelDataManager;
    }

    /** The channel manager of the DVR sync: the same channel data. */
    public ChannelDataManager getChannelManager() {
        return channelDataManager;
    }

    public ProgramDataManager getProgramDataManager() {
        return programDataManager;
    }

    /** The DVR schedule, made on first use. */
    public synchronized RecordingManager getRecordingManager() {
        // This lock is the instance's own, separate from the class lock used by getInstance, and
        // it makes sure only one RecordingManager is ever built.
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    /** Starts the scheduled recordings (see PlaybackController). */
    public PlaybackController getPlaybackController() {
        // Each call returns a new controller, and every controller shares the single
        // RecordingManager.
        return new PlaybackController(context, getRecordingManager());
    }

    public RecordingManager getDvrManager() {
        return getRecordingManager();
    }

    public ProgramDataManager getProgramManager() {
        return programDataManager;
    }
}
