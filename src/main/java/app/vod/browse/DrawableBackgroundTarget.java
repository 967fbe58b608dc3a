/*
 * Loads a Bitmap into the details overview row image and starts the fragment's entrance transition
 * when it arrives. If the load fails, the fallback drawable given to the constructor is shown
 * instead.
 */
package app.vod.browse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableBackgroundTarget extends CustomTarget<Bitmap> {
    public final MovieDetailsFragment fragment;
    public final Drawable drawable;

    /**
     * No size is passed to super, so the default CustomTarget size applies.
     */
    public DrawableBackgroundTarget(final MovieDetailsFragment frag, final Drawable d) {
        fragment = frag;
        drawable = d;
    }

    @Override
    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Bitmap bitmap = resource;
        // The bitmap is wrapped with the activity's resources, so the drawable takes its density
        // from them.
        fragment.overviewRow.setImageDrawable(new BitmapDrawable(fragment.getActivity().getResources(), bitmap));
        fragment.startEntranceTransition();
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public final void onLoadFailed(Drawable errorDrawable) {
        // The entrance transition is started only on success, not on this path.
        fragment.overviewRow.setImageDrawable(drawable);
    }
}
