/*
 * Contract for an analytics collector that the player, its media sources, the bandwidth meter and
 * DRM code can all report into, because it extends each of their listener interfaces. On top of
 * those it adds renderer-level callbacks for video and audio decoders and sinks. It also adds
 * lifecycle calls for attaching to a player, registering DrmSessionManager listeners, ending a
 * session and releasing.
 */
package app.dispatch;

import android.os.Looper;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

import com.google.common.collect.ImmutableList;

import e2.MediaSource;
import e2.MediaSourceEventDispatcher;
import i2.BandwidthMeter;
import app.bundle.MediaFormat;
import app.bundle.MediaPlayer;
import v1.AudioSink;
import y1.DrmSessionEventListener;

public interface VideoAnalyticsListener extends MediaPlayer.Listener, MediaSourceEventDispatcher, BandwidthMeter.EventListener, DrmSessionEventListener {
    /**
     * Registers a DrmSessionManager to receive events. The invoker classes in this package call
     * that type's callback methods on each registered listener.
     */
    void addListener(DrmSessionManager listener);
    void onSessionEnded();
    void release();
    void onVideoEnabled(DecoderCounters counters);
    void onVideoDecoderInitialized(String str, long j, long j2);
    void onVideoInputFormatChanged(MediaFormat format, DecoderReuseEvaluation evaluation);
    void onDroppedFrames(int i, long j);
    void onVideoDisabled(DecoderCounters counters);
    void onVideoDecoderReleased(String str);
    void onRenderedFirstFrame(Object obj, long j);
    void onVideoCodecError(Exception exc);
    void onVideoFrameProcessingOffset(long j, int i);
    void onAudioEnabled(AudioSink.TrackConfig config);
    void onAudioDecoderEnabled(DecoderCounters counters);
    void onAudioInputFormatChanged(MediaFormat format, DecoderReuseEvaluation evaluation);
    void onAudioPositionAdvancing(long j, long j2, int i);
    void onAudioDisabled(AudioSink.TrackConfig config);
    void onAudioSinkError(Exception exc);
    void onAudioDecoderDisabled(DecoderCounters counters);
    void onAudioDecoderReleased(String str);
    void onAudioCodecError(Exception exc);
    void onAudioDecoderInitialized(String str, long j, long j2);
    void onAudioSinkLatency(long j);
    /**
     * Supplies the player together with the looper passed alongside it.
     */
    void onPlayerAttached(MediaPlayer player, Looper looper);
    void onTracksChanged(ImmutableList immutableList, MediaSource.MediaPeriodId mediaPeriodId);
}
