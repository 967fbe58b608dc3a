package app.tv.cards;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solrorio.tuner.vod.model.Movie;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Listens to a card image request; when it fails, starts a Glide request that loads the movie's
 * background image into the same ImageView, using the presenter's context. The request is posted,
 * as Glide refuses to start one from inside its own callback.
 */
public final class PosterImageTarget implements RequestListener<Drawable> {
    public final FragmentPosterPresenter presenter;
    public final Movie model;
    public final RequestOptions requestListener;
    public final ImageView imageView;

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        new Handler(Looper.getMainLooper()).post(this::loadImage);
        return false;
    }

    public final void loadImage() {
        // With no background URL nothing is requested, and the view keeps its current image.
        if (model.getBgImageUrl() != null) {
            // Any exception thrown while starting the request is printed and swallowed, so it
            // never reaches the caller.
            try {
                Glide.with(presenter.context)
                        .load(model.getBgImageUrl())
                        .apply(requestListener)
                        .into(imageView);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public final boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }

    public PosterImageTarget(FragmentPosterPresenter fragmentPosterPresenter, Movie movie, RequestOptions requestListener, ImageView imageView) {

        this.presenter = fragmentPosterPresenter;
        this.model = movie;
        this.requestListener = requestListener;
        this.imageView = imageView;

    }
}
