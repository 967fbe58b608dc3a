/*
 * Static alias for AppComponents.getInstance, so both entry points share one instance and the
 * first caller's application context.
 */
package app.tv.playback;

import android.content.Context;

/** The process's shared Live TV managers (the same singleton as AppComponents). */
public final class ServiceLocator {
    private ServiceLocator() {
    }

    public static AppComponents get(Context context) {
        return AppComponents.getInstance(context);
    }
}
