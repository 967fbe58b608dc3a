/*
 * Receives a loaded bitmap for an app link card and applies it at iconSize through
 * AppLinkCardView.applyBitmap.
 */
package app.menu.rows;

import android.graphics.Bitmap;

import com.solrorio.tv.menu.AppLinkCardView;

import com.solrorio.tv.data.Channel;
import app.image.ImageLoader;

/** An {@link ImageLoader.ImageTargetCallback} to load a bitmap into an app link card. */
public final class AppLinkBitmapTarget extends ImageLoader.ImageTargetCallback {
    public final int iconSize;
    public final Channel channel;

    public AppLinkBitmapTarget(AppLinkCardView cardView, Channel channel, int iconSize) {
        super(cardView);
        this.channel = channel;
        this.iconSize = iconSize;
    }

    @Override
    public void onResourceReady(Object ref, Bitmap resource) {
        final AppLinkCardView cardView = (AppLinkCardView) ref;
        // The card may have been rebound while loading, so the bitmap is dropped unless the card's
        // current channel has the same read-only info as the channel the load started for.
        if (cardView.channel.hasSameReadOnlyInfo(channel)) {
            AppLinkCardView.applyBitmap(cardView,
                    resource, iconSize);
        }
    }
}
