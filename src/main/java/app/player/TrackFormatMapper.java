/*
 * Turns one stored track's Android MediaFormat into a media3 Format for RecordingSampleSource. It
 * reads the MIME type, language, input size, dimensions, rotation, channel count and sample rate,
 * using -1 for missing integers. It also collects the csd-N codec setup buffers in order and reads
 * the duration. It then fills a Format builder by whether the MIME type is audio, video, text or
 * CEA-608 captions, or something else.
 */
package app.player;

import android.media.MediaFormat;

import com.google.common.base.Function;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import media.cache.CacheModel;

public final class TrackFormatMapper implements Function {
    @Override
    public final Object apply(Object o) {
        RecordingSampleSource source = this.source;
        CacheModel.TrackInfo session = (CacheModel.TrackInfo) o;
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
        // Copies csd-0, csd-1 and so on until the first missing index; for example, csd-0 and
        // csd-1 present without csd-2 gives two entries.
        for (int i = 0; format.containsKey("csd-" + i); i++) {
            ByteBuffer byteBuffer = format.getByteBuffer("csd-" + i);
            byte[] bytes = new byte[byteBuffer.limit()];
            // get moves the position to the limit. The flip afterwards sets the limit to that
            // position and the position back to 0, so a 32-byte buffer can again be read from 0 to
            // 32 by later users of the format.
            byteBuffer.get(bytes);
            initializationData.add(bytes);
            ((Buffer) byteBuffer).flip();
        }
        long durationUs;
        // A missing duration becomes C.TIME_UNSET.
        if (format.containsKey("durationUs")) {
            durationUs = format.getLong("durationUs");
        } else {
            durationUs = -9223372036854775807L;
        }
        "audio/raw".equals(mimeType);
        Format.Builder builder;
        // Audio keeps language, input size, codec data, channel count and sample rate; bitrates
        // are -1 and codecs is null.
        if (MimeTypes.isAudio(mimeType)) {
            builder = new Format.Builder();
            builder.setId(null);
            builder.setLanguage(language);
            builder.setSelectionFlags(0);
            builder.setAverageBitrate(-1);
            builder.setPeakBitrate(-1);
            builder.setCodecs(null);
            builder.setSampleMimeType(mimeType);
            builder.setMaxInputSize(maxInputSize);
            builder.setInitializationData(initializationData);
            builder.setDrmInitData(null);
            builder.setChannelCount(channelCount);
            builder.setSampleRate(sampleRate);
        } else if (MimeTypes.isVideo(mimeType)) {
            builder = new Format.Builder();
            builder.setId(null);
            builder.setAverageBitrate(-1);
            builder.setPeakBitrate(-1);
            builder.setCodecs(null);
            builder.setSampleMimeType(mimeType);
            builder.setMaxInputSize(maxInputSize);
            builder.setInitializationData(initializationData);
            builder.setDrmInitData(null);
            builder.setWidth(width);
            builder.setHeight(height);
            builder.setFrameRate(-1.0F);
            builder.setRotationDegrees(rotationDegrees);
            builder.setPixelWidthHeightRatio(-1.0F);
        } else if (!MimeTypes.isText(mimeType) && !"application/cea-608".equals(mimeType)) {
            builder = new Format.Builder();
            builder.setId(null);
            builder.setSampleMimeType(mimeType);
        } else {
            // Text and CEA-608 tracks keep language and codec data, and the track's duration value
            // is stored as the subsample offset.
            builder = new Format.Builder();
            builder.setId(null);
            builder.setLanguage(language);
            builder.setSelectionFlags(0);
            builder.setSampleMimeType(mimeType);
            builder.setInitializationData(initializationData);
            builder.setSubsampleOffsetUs(durationUs);
            builder.setAccessibilityChannel(-1);
        }
        return builder.build();
    }
    /**
     * The outer source, used here only in a null check.
     */
    public final RecordingSampleSource source;

    public TrackFormatMapper(RecordingSampleSource recordingSampleSource) {
        this.source = recordingSampleSource;
    }
}
