/*
 * Gates the DVR feature on the platform version alone: isEnabled is true from API level 24
 * (Android N) on, whatever context is passed.
 */
package feature;

import android.content.Context;
import android.os.Build;

/** The DVR feature, which needs Android N or later (the component graph is built for it). */
public enum FeatureGate {
    INSTANCE;

    public boolean isEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
