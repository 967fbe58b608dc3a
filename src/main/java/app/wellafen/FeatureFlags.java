package app.wellafen;

import app.core.SystemProperty;

import java.util.Iterator;

/**
 * System runtime feature flags class. These are set via via system properties when necessary.
 *
 */
public final class FeatureFlags {

    public static final SystemProperty logKeyEventFlag;

    public static final SystemProperty debugKeysFlag;

    public static final SystemProperty strictModeFlag;

    static {
        new SystemProperty("tv_allow_analytics_in_eng", false);
        strictModeFlag = new SystemProperty("tv_allow_strict_mode", false);
        logKeyEventFlag = new SystemProperty("tv_log_keyevent", false);
        debugKeysFlag = new SystemProperty("tv_use_debug_keys", false);
        new SystemProperty("tv_use_tracker", false);
        new SystemProperty("ro.com.galmetix.media.tv.allow_third_party_inputs", true);
        // Reset the value held by every registered property.
        Iterator iterator = SystemProperty.allProperties.iterator();
        while (iterator.hasNext()) {
            ((SystemProperty) iterator.next()).cachedValue = null;
        }
    }

}
