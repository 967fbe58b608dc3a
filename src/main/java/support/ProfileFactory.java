/*
 * A static factory for device-profile parts; it holds no state and cannot be instantiated.
 */
package support;

import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod;
import org.jellyfin.sdk.model.api.SubtitleProfile;

/**
 * Builds the parts of a Jellyfin device profile.
 */
public final class ProfileFactory {
    private ProfileFactory() {
    }

    /** A subtitle format delivered the given way, for any language and container. */
    public static SubtitleProfile subtitleProfile(String format, SubtitleDeliveryMethod method) {
        // The three nulls leave the profile's remaining constructor fields unset.
        return new SubtitleProfile(format, method, null, null, null);
    }
}
