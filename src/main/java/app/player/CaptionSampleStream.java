/*
 * Wraps another SampleStream and adds a caption track whose samples come from caption data
 * embedded in video samples. Once the wrapped source reports preparation, onPrepared records each
 * track group's format, takes the first video group and the CEA-708 group, and picks an MPEG-2 or
 * H.264 scanner from the video MIME type. Each video sample read while captions are enabled is
 * scanned, and every caption block found is copied into a pooled buffer and queued in
 * pendingCaptions. Reads of the caption track hand those buffers out in order. Other calls go
 * straight to the wrapped source, and seeking empties the queue.
 */
package app.player;

import android.net.Uri;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.TrackGroupArray;


import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public final class CaptionSampleStream implements SampleStream, SampleStream.PrepareCallback {

  /**
   * The wrapped stream. Every call goes to it except enable, disable and reads of the caption
   * group, and it reports preparation back to this object.
   */
  public final SampleStream source;
  /**
   * Filled in onPrepared with one entry per track group index. Both lists are empty until then, so
   * readData before preparation fails with IndexOutOfBoundsException on the end-of-stream lookup.
   */
  public final ArrayList<Format> formats;
  /**
   * Entry i becomes true when a read of group i returns -1, and goes back to false only when
   * onPrepared rebuilds the list.
   */
  public final ArrayList<Boolean> endOfStreamFlags;
  public PrepareCallback callback;
  /**
   * Index of the first video group found in onPrepared, or -1. Only samples read from this group
   * are scanned for captions.
   */
  public int videoTrack;
  /**
   * Index of the CEA-708 group, or -1. Enable, disable and reads on this index are handled here
   * and never reach source.
   */
  public int captionTrack;
  public boolean captionsEnabled;
  public final media.cache.BufferRecycler pool;
  /**
   * FIFO of caption blocks in read order. parse appends to it while video is read, readData on the
   * caption group takes from the head, and seekToUs recycles and empties it.
   */
  public final LinkedList<androidx.media3.decoder.DecoderInputBuffer> pendingCaptions;
  /**
   * Null until onPrepared sees MPEG-2 or AVC video. For any other video type no scanning happens.
   */
  public CaptionParser parser;

  /**
   * Subclasses scan a written sample buffer, whose data runs from 0 up to its position, in chunks
   * of scratch.length bytes. They call readCaptionData for each marker they match.
   */
  public abstract class CaptionParser {
    public abstract void parse(ByteBuffer buffer, long timeUs);

    public final byte[] scratch;

    public CaptionParser() {
      // Size of one scanning chunk. The parsers step by this size minus their pattern length, so
      // consecutive chunks overlap.
      scratch = new byte[1024];
    }

    // Copies the cc_count * 3 caption bytes that follow the two header bytes into a pending buffer.
    public final int readCaptionData(long timeUs, int index, ByteBuffer buffer) {
      // index points at the count header. The header and the byte after it must lie before
      // position, otherwise nothing is read and index comes back unchanged. Inside parse, position
      // at this point is the end of the chunk just copied into scratch.
      if (index + 2 >= buffer.position()) {
        return index;
      }

      long ccTimeUs = timeUs;
      int startIndex = index;
      // Bit 0x40 of the header says caption data is present, and the low five bits give the count,
      // so a block holds at most 31 triples, or 93 bytes.
      boolean foundCC = (buffer.get(startIndex) & 0x40) != 0;
      int ccCount = buffer.get(startIndex) & 0x1F;
      int size = ccCount * 3;
      int i = index + 2 + size;
      index = i;
      // Example: header 0x43 at index 20 with position 100 gives ccCount 3 and size 9; since 31 <
      // 100, bytes 22 to 30 are queued and 31 is returned. If the flag is clear, the count is
      // zero, or the end is at or past position, startIndex is returned and nothing is queued.
      if (foundCC && index < buffer.position() && ccCount != 0) {

        media.cache.BufferRecycler bufferRecycler = pool;
        DecoderInputBuffer ccBuffer =
            bufferRecycler.obtain(1200);

        // Bytes are read by absolute index, so this loop does not move the source buffer's
        // position.
        for (int j = 0; j < size; j++) {
          ccBuffer.data.put(buffer.get(startIndex + 2 + j));
        }
        // The block takes the video sample's timestamp unchanged, so all triples in it share one
        // time.
        ccBuffer.timeUs = ccTimeUs;
        pendingCaptions.add(ccBuffer);
        return index;
      }

      return startIndex;
    }
  }

  /**
   * Matches a 00 00 01 start code whose next byte has low five bits equal to 6, followed by a byte
   * equal to 4 and a fixed four-byte marker at offsets 9 to 12. The count header sits 14 bytes
   * after the start code.
   */
  public final class H264CaptionParser extends CaptionParser {

    @Override
    public final void parse(ByteBuffer buffer, long timeUs) {
      int position = buffer.position();
      int index = 0;
      while (index < position) {
        buffer.position(index);
        // Each pass copies up to 1024 bytes starting at index. The bulk get moves position to
        // index + length.
        int length = Math.min(position - index, this.scratch.length);
        buffer.get(this.scratch, 0, length);
        int i = 0;
        // Stopping 14 bytes short keeps every offset up to i + 12 inside the copied bytes.
        while (i < length - 14) {
          byte[] bArr = this.scratch;
          if (bArr[i] == 0 && bArr[i + 1] == 0 && bArr[i + 2] == 1) {
            int k = bArr[i + 3] & 31;
            int nui = bArr[i + 4] & 255;
            if (k == 6 && nui == 4) {
              byte[] bArr2 = this.scratch;
              if (bArr2[i + 9] == 71
                  && bArr2[i + 10] == 65
                  && bArr2[i + 11] == 57
                  && bArr2[i + 12] == 52) {
                // readCaptionData works in whole-buffer offsets, so the chunk start is added on
                // the way in and subtracted on the way back. It returns at least index + i + 14,
                // so the scan always moves forward, and it moves past the caption bytes when a
                // block was queued.
                i = this.readCaptionData(timeUs, index + i + 14, buffer) - index;
                continue;
              }
            }
            // A start code that does not complete the match skips 7 bytes, while other positions
            // advance by one.
            i += 7;
          } else {
            i++;
          }
        }
        // Chunks overlap by 14 bytes, so a start code near a chunk end is seen again in the next
        // chunk. Example: a 2500-byte sample is scanned in chunks starting at 0, 1010 and 2020.
        index += this.scratch.length - 14;
      }
      // Restores the write position so the sample still ends where the source left it before it
      // goes back to the caller.
      buffer.position(position);
    }
  }

  /**
   * Matches a 00 00 01 start code with code byte 178, followed by a fixed four-byte marker and a
   * byte equal to 3. The count header follows at offset 9.
   */
  public final class Mpeg2CaptionParser extends CaptionParser {

    @Override
    public final void parse(ByteBuffer buffer, long timeUs) {
      int position = buffer.position();
      int index = 0;
      while (index < position) {
        buffer.position(index);
        int length = Math.min(position - index, this.scratch.length);
        buffer.get(this.scratch, 0, length);
        int i = 0;
        // Stopping 9 bytes short keeps offsets up to i + 8 inside the copied bytes.
        while (i < length - 9) {
          byte[] bArr = this.scratch;
          if (bArr[i] == 0
              && bArr[i + 1] == 0
              && bArr[i + 2] == 1
              && (bArr[i + 3] & 255) == 178) {
            byte[] bArr2 = this.scratch;
            if (bArr2[i + 4] == 71
                && bArr2[i + 5] == 65
                && bArr2[i + 6] == 57
                && bArr2[i + 7] == 52
                && bArr2[i + 8] == 3) {
              // Offsets are converted to and from whole-buffer values as in H264CaptionParser, and
              // each match moves the scan at least 9 bytes.
              i = this.readCaptionData(timeUs, index + i + 9, buffer) - index;
              continue;
            }
            // A matching start code without the marker skips all 9 bytes checked.
            i += 9;
            continue;
          }
          i++;
        }
        // Chunks overlap by 9 bytes, the length of the pattern.
        index += this.scratch.length - 9;
      }
      buffer.position(position);
    }
  }

  /**
   * Reads from a URI through PlaybackController. Both constructors leave every track index at -1
   * until onPrepared.
   */
  public CaptionSampleStream(  Uri uri, DataSource.Factory dataSourceFactory, media.cache.CacheModel cacheModel,   media.cache.PlaybackListener cacheManager, MediaSourceEventListener listener) {
    this.formats = new ArrayList<>();
    this.endOfStreamFlags = new ArrayList<>();
    this.pool = new media.cache.BufferRecycler(0);
    this.pendingCaptions = new LinkedList<>();
    this.source = new PlaybackController(uri, dataSourceFactory, cacheModel, cacheManager, false, listener);
    this.videoTrack = -1;
    this.captionTrack = -1;
    this.captionsEnabled = false;
  }

  /**
   * Reads a recording through RecordingSampleSource. The caption handling is the same as for the
   * URI source.
   */
  public CaptionSampleStream(  media.cache.CacheModel recordingModel,   media.cache.PlaybackListener writeFactory, long durationMs) {
    this.formats = new ArrayList<>();
    this.endOfStreamFlags = new ArrayList<>();
    this.pool = new media.cache.BufferRecycler(0);
    this.pendingCaptions = new LinkedList<>();
    this.source = new RecordingSampleSource(recordingModel, writeFactory, durationMs);
    this.videoTrack = -1;
    this.captionTrack = -1;
    this.captionsEnabled = false;
  }

  @Override
  public final void maybeThrowError() {
    SampleStream sampleStream = this.source;
    if (sampleStream != null) {
      sampleStream.maybeThrowError();
    }
  }

  @Override
  public final TrackGroupArray getTrackGroups() {
    return this.source.getTrackGroups();
  }

  @Override
  public final void enable(int group) {
    // The caption group is never enabled on source. The flag only lets video samples be scanned
    // and queued captions be read.
    if (group == this.captionTrack) {
      this.captionsEnabled = true;
    } else {
      this.source.enable(group);
    }
  }

  @Override
  public final void disable(int group) {
    if (group == this.captionTrack) {
      this.captionsEnabled = false;
    } else {
      this.source.disable(group);
    }
  }

  @Override
  public final long getBufferedPositionUs() {
    return this.source.getBufferedPositionUs();
  }

  @Override
  public final void seekToUs(long positionUs) {
    this.source.seekToUs(positionUs);

    // Queued captions belong to the old position, so they go back to the pool and are dropped.
    // Scanning starts again with the next video read.
    Iterator<androidx.media3.decoder.DecoderInputBuffer> it = this.pendingCaptions.iterator();
    while (it.hasNext()) {
      this.pool.recycle(it.next());
    }
    this.pendingCaptions.clear();
  }

  @Override
  public final long getNextLoadPositionUs() {
    return this.source.getNextLoadPositionUs();
  }

  @Override
  public final void setStreamParameters(int group, FormatHolder parameters) {
    this.source.setStreamParameters(group, parameters);
  }

  @Override
  public final int readData(int group, androidx.media3.decoder.DecoderInputBuffer buffer) {
    if (group == this.captionTrack) {
      // With nothing to hand out, the caption group returns -3 while the video group is still
      // delivering. It returns -1 once video has ended or when no video group exists.
      if (!this.captionsEnabled || this.pendingCaptions.isEmpty()) {
        int i = this.videoTrack;
        if (i >= 0 && !this.endOfStreamFlags.get(i).booleanValue()) {
          return -3;
        }
        return -1;
      } else {
        // Takes the oldest block. The pooled buffer was filled with relative puts, so flip makes
        // the written bytes readable before they are copied into the caller's cleared buffer of at
        // least 1200 bytes. Returning -4 matches the value the source gives for a filled sample
        // below.
        DecoderInputBuffer ccBuffer = this.pendingCaptions.remove(0);

        buffer.ensureSpaceForWrite(1200);
        ccBuffer.data.flip();
        buffer.timeUs = ccBuffer.timeUs;
        buffer.data.clear();
        buffer.data.put(ccBuffer.data);
        return -4;
      }
    }

    int readResult = source.readData(group, buffer);
    if (readResult == -4) {
      // Only samples just read from the chosen video group are scanned, and only while the caption
      // group is enabled, so with captions off nothing is queued.
      if (captionsEnabled && group == videoTrack) {

        ByteBuffer data = buffer.data;
        if (data != null && parser != null) {
          parser.parse(data, buffer.timeUs);
        }
      }
    } else if (readResult == -1) {
      // Recording that this group ended lets caption reads stop returning -3 once video is done.
      endOfStreamFlags.set(group, true);
    }

    return readResult;
  }

  @Override
  public final boolean continueLoading(long positionUs) {
    return source.continueLoading(positionUs);
  }

  @Override
  public final void prepare(SampleStream.PrepareCallback callback) {
    // The outer callback is stored before source.prepare, so it is in place even if the source
    // reports preparation before prepare returns.
    this.callback = callback;
    source.prepare(this);
  }

  @Override
  public final void release() {
    source.release();
    // Resetting lets a later onPrepared choose again, because the video check there fills
    // videoTrack only while it is -1.
    videoTrack = -1;
    captionTrack = -1;
    captionsEnabled = false;
  }

  @Override
  public final void onPrepared() {
    SampleStream mediaSource = this.source;

    // Formats and end flags are rebuilt on each preparation, and each group is described by its
    // first format.
    int numTracks = mediaSource.getTrackGroups().length;
    this.formats.clear();
    this.endOfStreamFlags.clear();

    for (int i = 0; i < numTracks; i++) {

      Format format =
          mediaSource.getTrackGroups().get(i).getFormat(0);
      this.formats.add(format);
      this.endOfStreamFlags.add(Boolean.valueOf(false));

      String sampleMimeType = format.sampleMimeType;
      // Only the first video group is taken. MPEG-2 and AVC get a parser, and any other video type
      // leaves parser as it was.
      if (MimeTypes.isVideo(sampleMimeType) && this.videoTrack == -1) {
        this.videoTrack = i;

        if ("video/mpeg2".equals(sampleMimeType)) {
          this.parser = new Mpeg2CaptionParser();
        } else if ("video/avc".equals(sampleMimeType)) {
          this.parser = new H264CaptionParser();
        }
      } else if ("application/cea-708".equals(sampleMimeType)) {
        this.captionTrack = i;
      } else {
        MimeTypes.isText(sampleMimeType);
      }
    }

    // The outer callback runs last, after the track indices are set.
    this.callback.onPrepared();
  }
}
