/*
 * Image-loader callback that shows a loaded bitmap as the main image of a MainImageView.
 */
package app.tv;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.image.ImageLoader;

public final class ChannelImageCallback extends ImageLoader.ImageTargetCallback {
    public ChannelImageCallback(MainImageView mainImageView) {
        super(mainImageView);
    }

    @Override // app.image.ImageLoader.ImageTargetCallback
    public final void onResourceReady(Object obj, Bitmap bitmap) {
        // The cast assumes obj is a MainImageView, like the one passed to the constructor.
        MainImageView mainImageView = (MainImageView) obj;
        // Building the drawable with the view's resources lets it scale the bitmap for the display
        // density.
        mainImageView.setMainImage(new BitmapDrawable(mainImageView.getContext().getResources(), bitmap));
    }
}
