package app.tv.cards;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solrorio.tuner.vod.model.Movie;

import image.ImageLoadCallback;
import image.ImageRequestListener;

/**
 * Starts a Glide request that loads a movie's background image into one ImageView, using the
 * presenter's context.
 */
public final class PosterImageTarget implements ImageLoadCallback<Drawable> {
    public final FragmentPosterPresenter presenter;
    public final Movie model;
    public final ImageRequestListener requestListener;
    public final ImageView imageView;

    @Override
    public final void loadImage() {
        // With no background URL nothing is requested, and the view keeps its current image.
        if (model.getBgImageUrl() != null) {
            // Any exception thrown while starting the request is printed and swallowed, so it
            // never reaches the caller.
            try {
                Glide.with(presenter.context)
                        .load(model.getBgImageUrl())
                        .z(requestListener)
                        .into(imageView);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public final void onResourceReady(Drawable drawable) {

    }

    public PosterImageTarget(FragmentPosterPresenter fragmentPosterPresenter, Movie movie, ImageRequestListener requestListener, ImageView imageView) {

        this.presenter = fragmentPosterPresenter;
        this.model = movie;
        this.requestListener = requestListener;
        this.imageView = imageView;

    }
}
