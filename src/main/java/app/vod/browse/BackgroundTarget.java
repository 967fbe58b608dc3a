/*
 * Receives a decoded Bitmap from a Glide request of the size given to the constructor and sets it
 * as the details fragment's background through its backgroundManager.
 */
package app.vod.browse;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class BackgroundTarget extends CustomTarget<Bitmap> {
    public final MovieDetailsFragment fragment;

    public BackgroundTarget(final MovieDetailsFragment frag, int width, int height) {
        // CustomTarget uses this width and height as the size that Glide decodes the bitmap to.
        super(width, height);
        fragment = frag;
    }

    @Override
    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Bitmap bitmap = resource;
        fragment.backgroundManager.setBitmap(bitmap);
    }

    /**
     * Nothing is released when the load is cleared, so the last bitmap stays on the background
     * manager.
     */
    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }
}
