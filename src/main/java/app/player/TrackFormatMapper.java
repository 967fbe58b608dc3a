package app.player;

import android.media.MediaFormat;

import com.google.common.base.Function;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.bundle.MenuRow;
import app.bundle.MimeTypes;
import media.cache.CacheModel;

/**
 * Maps one recorded session to a track format built from its MediaFormat. Absent integer keys
 * become -1 and an absent language becomes null, so missing metadata never fails the mapping.
 */
public final class TrackFormatMapper implements Function {
    @Override
    public final Object apply(Object o) {
        RecordingSampleSource source = this.source;
        CacheModel.ServerSession session = (CacheModel.ServerSession) o;
        // Fails with a NullPointerException here when the mapper was built with a null source.
        source.getClass();
        MediaFormat format = session.format;
        String mimeType = format.getString("mime");
        String language = format.containsKey("language") ? format.getString("language") : null;
        int maxInputSize = RecordingSampleSource.getIntOrDefault(format, "max-input-size");
        int width = RecordingSampleSource.getIntOrDefault(format, "width");
        int height = RecordingSampleSource.getIntOrDefault(format, "height");
        int rotationDegrees = RecordingSampleSource.getIntOrDefault(format, "rotation-degrees");
        int channelCount = RecordingSampleSource.getIntOrDefault(format, "channel-count");
        int sampleRate = RecordingSampleSource.getIntOrDefault(format, "sample-rate");
        ArrayList initializationData = new ArrayList();
        // Collects "csd-0", "csd-1", ... in order and stops at the first missing index, so entries
        // after a gap are never read.
        for (int i = 0; format.containsKey("csd-" + i); i++) {
            ByteBuffer byteBuffer = format.getByteBuffer("csd-" + i);
            // The array is sized to the limit, so the read expects the buffer to start at position
            // zero; a later position would leave too few bytes to fill it.
            byte[] bytes = new byte[byteBuffer.limit()];
            byteBuffer.get(bytes);
            initializationData.add(bytes);
            ((Buffer) byteBuffer).flip();
        }
        long durationUs;
        if (format.containsKey("durationUs")) {
            durationUs = format.getLong("durationUs");
        } else {
            // Without a stored duration the value is Long.MIN_VALUE + 1.
            durationUs = -9223372036854775807L;
        }
        "audio/raw".equals(mimeType);
        MenuRow.Builder builder;
        // Audio, video and text or CEA-608 formats get type-specific fields. Any other MIME type
        // carries only its sample MIME type. Only text formats receive the duration, and they
        // receive it as subsampleOffsetUs.
        if (MimeTypes.isAudio(mimeType)) {
            builder = new MenuRow.Builder();
            builder.id = null;
            builder.language = language;
            builder.selectionFlags = 0;
            builder.averageBitrate = -1;
            builder.peakBitrate = -1;
            builder.codecs = null;
            builder.sampleMimeType = mimeType;
            builder.maxInputSize = maxInputSize;
            builder.initializationData = initializationData;
            builder.drmInitData = null;
            builder.channelCount = channelCount;
            builder.sampleRate = sampleRate;
        } else if (MimeTypes.isVideo(mimeType)) {
            builder = new MenuRow.Builder();
            builder.id = null;
            builder.averageBitrate = -1;
            builder.peakBitrate = -1;
            builder.codecs = null;
            builder.sampleMimeType = mimeType;
            builder.maxInputSize = maxInputSize;
            builder.initializationData = initializationData;
            builder.drmInitData = null;
            builder.width = width;
            builder.height = height;
            builder.frameRate = -1.0F;
            builder.rotationDegrees = rotationDegrees;
            builder.pixelWidthHeightRatio = -1.0F;
        } else if (!MimeTypes.isText(mimeType) && !"application/cea-608".equals(mimeType)) {
            builder = new MenuRow.Builder();
            builder.id = null;
            builder.sampleMimeType = mimeType;
        } else {
            builder = new MenuRow.Builder();
            builder.id = null;
            builder.language = language;
            builder.selectionFlags = 0;
            builder.sampleMimeType = mimeType;
            builder.initializationData = initializationData;
            builder.subsampleOffsetUs = durationUs;
            builder.accessibilityChannel = -1;
        }
        return builder.build();
    }
    public final RecordingSampleSource source;

    public TrackFormatMapper(RecordingSampleSource recordingSampleSource) {
        this.source = recordingSampleSource;
    }
}
