/*
 * Pull-style contract for a media source, with track groups addressed by index: prepare with a
 * callback, then enable, read, seek and load per track. CaptionSampleStream both implements it and
 * wraps another implementation, acting as that one's PrepareCallback.
 */
package app.player;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.TrackGroupArray;

public interface SampleStream {

  public interface PrepareCallback {
    void onPrepared();
  };

  public interface Listener {};

  void prepare(PrepareCallback callback);

  void release();

  void maybeThrowError();

  TrackGroupArray getTrackGroups();

  void enable(int track);

  void disable(int track);

  long getBufferedPositionUs();

  void seekToUs(long positionUs);

  long getNextLoadPositionUs();

  void setStreamParameters(int track, FormatHolder streamParams);

  int readData(int track, androidx.media3.decoder.DecoderInputBuffer dest);

  boolean continueLoading(long positionUs);
}
