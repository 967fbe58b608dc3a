/*
 * Stand-in for androidx.media3.datasource.cronet.CronetUtil (media3-datasource-cronet, not served
 * by the registry). No Cronet provider exists on this host, so no engine is built and callers
 * fall back to their other HTTP stacks, as on a device without Cronet.
 */
package androidx.media3.datasource.cronet;

import android.content.Context;

import org.chromium.net.CronetEngine;

public final class CronetUtil {
    private CronetUtil() {
    }

    /** Returns null: no Cronet provider is available. */
    public static CronetEngine buildCronetEngine(Context context, String userAgent, boolean preferGooglePlayServices) {
        // Always null here, unlike the library when Cronet is available.
        return null;
    }
}
