/*
 * Writes a bitmap as a channel's logo by opening an output stream on the channel's logo URI and
 * compressing PNG into it. Every failure path ends in false instead of an exception.
 */
package channelstore;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.OutputStream;

import tvcontract.ChannelUriHelper;

/**
 * Stores channel logos in the TV provider.
 */
public final class ChannelLogoHelper {
    private ChannelLogoHelper() {
    }

    /** Writes the logo as PNG for the channel; returns false when it could not be written. */
    public static boolean setLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null) {
            return false;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(ChannelUriHelper.buildChannelLogoUri(channelId))) {
            // PNG is lossless, so the quality of 100 has no effect. A null stream gives false, and
            // try-with-resources skips closing it; a non-null stream is always closed.
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Any failure, whether opening, writing or closing, is logged and reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
