/*
 * Puts a loaded bitmap into a channel card's image view and overlays the card gradient drawable as
 * its foreground. Unlike ProgramImageTarget, it applies the bitmap without checking which channel
 * the card now shows.
 */
package app.menu.rows;

import android.graphics.Bitmap;

import com.solrorio.tv.R;
import com.solrorio.tv.menu.ChannelCardView;

import app.image.ImageLoader;

/** An {@link ImageLoader.ImageTargetCallback} to load bitmap to channel card. */
public final class ChannelImageTarget extends ImageLoader.ImageTargetCallback {
    public ChannelImageTarget(ChannelCardView cardView) {
        super(cardView);
    }

    @Override
    public void onResourceReady(Object ref, Bitmap resource) {
        ChannelCardView cardView = (ChannelCardView) ref;
        cardView.imageView.setImageBitmap(resource);
        cardView.imageView.setForeground(
                cardView.getContext().getDrawable(R.drawable.card_image_gradient));
    }
}
