/*
 * Serves as several callbacks at once, with the int fixed at construction choosing what fromBundle
 * builds: a media item for type 0 and a video size for any other type. The other methods ignore
 * type. apply turns its argument into a lock timeout exception. onSchedule and release do nothing.
 * Nested media parts are decoded by their own CREATOR objects, so this class only reads keys and
 * fills defaults.
 */
package app.bundle;

import android.os.Bundle;

import drm.SessionManager;
import locking.LockException;
import persistence.EventStore;
import transport.Encoding;
import transport.ScheduleCallback;

/** Implementations of several single-method interfaces; {@link #type} selects the behaviour. */
public final class BundleDecoder implements TunerStore.Creator,
        SessionManager.SessionReference, ScheduleCallback, EventStore.RowHandler {
    /**
     * Read only by fromBundle, where 0 picks the media item branch and every other value, negative
     * included, picks the video size branch.
     */
    public final int type;

    public BundleDecoder(int type) {
        this.type = type;
    }

    @Override
    public final Object apply(Object object) {
        // A non-Throwable argument fails here with ClassCastException before the lock exception is
        // built.
        Throwable throwable = (Throwable) object;
        Encoding encoding = EventStore.encoding;
        // Thrown on every call, so apply never returns normally; the argument becomes the
        // exception's cause.
        throw new LockException("Timed out while trying to acquire the lock.", throwable);
    }

    @Override
    public final TunerStore fromBundle(Bundle bundle) {
        switch (type) {
            case 0:
                {
                    // A missing id yields an empty string, never null.
                    String mediaId = bundle.getString(MediaItem.FIELD_MEDIA_ID, "");
                    Bundle liveBundle = bundle.getBundle(MediaItem.FIELD_LIVE_CONFIGURATION);
                    // Each nested bundle is optional; when absent, a shared UNSET or EMPTY default
                    // is used, so only the local configuration can end up null.
                    MediaItem.LiveConfiguration liveConfiguration = liveBundle == null
                            ? MediaItem.LiveConfiguration.UNSET
                            : (MediaItem.LiveConfiguration) MediaItem.LiveConfiguration.CREATOR.fromBundle(liveBundle);
                    Bundle metadataBundle = bundle.getBundle(MediaItem.FIELD_MEDIA_METADATA);
                    MediaMetadata mediaMetadata = metadataBundle == null
                            ? MediaMetadata.EMPTY
                            : (MediaMetadata) MediaMetadata.CREATOR.fromBundle(metadataBundle);
                    Bundle clippingBundle = bundle.getBundle(MediaItem.FIELD_CLIPPING_PROPERTIES);
                    MediaItem.ClippingProperties clippingProperties = clippingBundle == null
                            ? MediaItem.ClippingProperties.UNSET
                            : (MediaItem.ClippingProperties) MediaItem.ClippingConfiguration.CREATOR.fromBundle(clippingBundle);
                    Bundle requestBundle = bundle.getBundle(MediaItem.FIELD_REQUEST_METADATA);
                    MediaItem.RequestMetadata requestMetadata = requestBundle == null
                            ? MediaItem.RequestMetadata.EMPTY
                            : (MediaItem.RequestMetadata) MediaItem.RequestMetadata.CREATOR.fromBundle(requestBundle);
                    Bundle localBundle = bundle.getBundle(MediaItem.FIELD_LOCAL_CONFIGURATION);
                    MediaItem.LocalConfiguration localConfiguration = localBundle == null
                            ? null
                            : (MediaItem.LocalConfiguration) MediaItem.LocalConfiguration.CREATOR.fromBundle(localBundle);
                    return new MediaItem(mediaId, clippingProperties, localConfiguration, liveConfiguration,
                            mediaMetadata, requestMetadata);
                }
            default:
                {
                    // Missing keys give 0 for size and rotation and 1.0 for the ratio, so a bundle
                    // holding only width 1920 and height 1080 becomes VideoSize(1.0, 1920, 1080,
                    // 0).
                    int width = bundle.getInt(VideoSize.FIELD_WIDTH, 0);
                    int height = bundle.getInt(VideoSize.FIELD_HEIGHT, 0);
                    int rotationDegrees = bundle.getInt(VideoSize.FIELD_UNAPPLIED_ROTATION_DEGREES, 0);
                    float pixelWidthHeightRatio = bundle.getFloat(VideoSize.FIELD_PIXEL_WIDTH_HEIGHT_RATIO, 1.0F);
                    return new VideoSize(pixelWidthHeightRatio, width, height, rotationDegrees);
                }
        }
    }

    /**
     * The exception is ignored.
     */
    @Override
    public final void onSchedule(Exception exception) {
    }

    @Override
    public final void release() {
    }
}
