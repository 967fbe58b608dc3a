package recording;

import android.content.Context;

import com.galmetix.media.tv.TvRecorder;
import com.solrorio.tv.data.Program;

/**
 * Receiver of one recording's events: the context it runs in and the program it records (null for
 * a recording by time). RecordingStarter calls startRecording once the recorder is tuned.
 */
public abstract class RecorderListener extends TvRecorder.RecorderCallback {
    public final Context context;
    public Program program;

    public RecorderListener(Context context) {
        this.context = context;
    }

    /** Asks the tuned session to start writing the program. */
    public abstract void startRecording();
}
