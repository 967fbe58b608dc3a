/*
 * Stateless singleton that reports whether picture-in-picture can be used. isEnabled simply defers
 * to isSupported, and Companion is the same object as PIP_FEATURE.
 */
package app.tv.playback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Picture-in-picture: offered when the device supports it (Android 8 and later). */
public final class PipSupport {
    public static final PipSupport PIP_FEATURE = new PipSupport();
    public static final PipSupport Companion = PIP_FEATURE;

    private PipSupport() {
    }

    public boolean isEnabled(Context context) {
        return isSupported(context);
    }

    public boolean isSupported(Context context) {
        // The API level is checked first, so the system-feature lookup only runs on Android 8 or
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }
}
