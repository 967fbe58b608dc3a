/*
 * Runs a Glide bitmap load sized to the requested width and height, and passes the result, or null
 * on failure, through a callback that holds its view only weakly.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;

/** Loads images (channel logos, program posters) as bitmaps for the Live TV cards. */
public final class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Receives a loaded bitmap for one view. The view is held weakly, so a card that went away gets
     * nothing.
     */
    public abstract static class ImageTargetCallback {
        /**
         * Weak, so a pending load doesn't keep the card alive.
         */
        public final WeakReference<Object> ref;

        public ImageTargetCallback(Object ref) {
            this.ref = new WeakReference<>(ref);
        }

        /** The bitmap for the view, or null when loading failed. */
        public abstract void onResourceReady(Object ref, Bitmap resource);

        public final void deliver(Bitmap bitmap) {
            // Once the referent has been collected, the bitmap is dropped and onResourceReady is
            // not called.
            Object target = ref.get();
            if (target != null) {
                onResourceReady(target, bitmap);
            }
        }
    }

    /** Loads the image at the URI, scaled to fit width x height, and hands it to the callback. */
    public static void loadImage(Context context, String uri, int width, int height, final ImageTargetCallback callback) {
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .override(width, height)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        callback.deliver(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        callback.deliver(null);
                    }

                    // The target keeps no bitmap of its own, so there is nothing to let go of when
                    // Glide clears it.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }
}
