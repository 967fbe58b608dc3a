/*
 * Static helpers for the app's home-screen channels in the TV provider. The two nested holders
 * name the channel and preview-program table URIs. requestRefresh flips a channel row to browsable
 * through an update. refresh only fires change notifications so that observers of the channel and
 * of its preview programs re-query.
 */
package channelstore;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import tvcontract.ChannelUriHelper;

/**
 * The home-screen channels of the app in the TV provider: where their rows are, and making a
 * channel shown and its changes seen.
 */
public final class ChannelRefresher {
    private ChannelRefresher() {
    }

    /** Where the channel rows are. */
    public static final class CacheModel {
        /**
         * A holder class with a private constructor that only carries this constant.
         */
        public static final Uri channelsUri = ChannelUriHelper.Channels.CONTENT_URI;

        private CacheModel() {
        }
    }

    /** Where the preview program rows are. */
    public static final class TvInputClient {
        public static final Uri programsUri = ChannelUriHelper.PreviewPrograms.CONTENT_URI;

        private TvInputClient() {
        }
    }

    /** Makes the channel shown on the home screen (browsable). */
    public static void requestRefresh(Context context, long channelId) {
        ContentValues values = new ContentValues();
        // Only the browsable column is written; the update targets the single channel row URI with
        // no selection, so other columns and rows stay unchanged.
        values.put("browsable", 1);
        context.getContentResolver().update(ChannelUriHelper.buildChannelUri(channelId), values, null, null);
    }

    /** Tells the observers of the channel and of its programs that they changed. */
    public static void refresh(Context context, long channelId) {
        // Observers of the channel row are notified first, then observers of the program list
        // filtered by channel. Example: channelId 42 notifies the programs URI carrying the
        // channel parameter "42".
        context.getContentResolver().notifyChange(ChannelUriHelper.buildChannelUri(channelId), null);
        context.getContentResolver().notifyChange(TvInputClient.programsUri.buildUpon()
                .appendQueryParameter(ChannelUriHelper.PARAM_CHANNEL, String.valueOf(channelId)).build(), null);
    }
}
