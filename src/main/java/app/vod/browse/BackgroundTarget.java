package app.vod.browse;

import android.graphics.Bitmap;

import target.FixedSizeTarget;

/**
 * Loads a bitmap at a fixed size and sets it as the details screen background.
 */
public final class BackgroundTarget extends FixedSizeTarget<Bitmap> {
    public final MovieDetailsFragment fragment;

    public BackgroundTarget(final MovieDetailsFragment frag, int width, int height) {
        super(width, height);
        fragment = frag;
    }

    @Override
    public final void onResourceReady(Object resource) {
        Bitmap bitmap = (Bitmap) resource;
        fragment.backgroundManager.g(bitmap);
    }
}
