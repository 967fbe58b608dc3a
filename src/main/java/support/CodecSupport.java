/*
 * Holds one codec list shared app-wide, built the first time the class is used; the private
 * constructor prevents instances.
 */
package support;

import android.media.MediaCodecList;

/**
 * The device's media codecs, all of them (including the ones only usable with tunneled or secure
 * playback), looked up once.
 */
public final class CodecSupport {
    public static final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

    private CodecSupport() {
    }
}
