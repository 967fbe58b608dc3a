/*
 * Presents movies as image cards with a fixed 313 by 176 image area. onCreateViewHolder loads the
 * colors into static fields and the fallback image into an instance field, then creates a
 * VodInfoCardView that reads those static colors when selected. onBindViewHolder sets the title
 * and studio and loads either the movie's card image or the fallback through Glide with the same
 * size, crop and cache settings. onUnbindViewHolder clears the images.
 */
package app.tv.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

public final class VodCardPresenter extends Presenter {

    /**
     * Used as pixels, both for the image view's layout parameters and for Glide's override, with
     * no dp conversion.
     */
    private static int HEIGHT = 176;
    private static int WIDTH = 313;

    /**
     * Static so VodInfoCardView can read them; each onCreateViewHolder overwrites them, so the
     * colors from the last parent context apply to every card.
     */
    public static int defaultBackgroundColor;
    public static int selectedBackgroundColor;
    public Drawable defaultCardImage;

    @Override
    @SuppressLint("ResourceType")
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        defaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.vod_default_background);
        selectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.vod_selected_background);
        // Also Glide's error image, so a failed URL shows the same picture as a movie with no URL.
        defaultCardImage = ContextCompat.getDrawable(parent.getContext(), R.raw.notvlogo);

        Drawable defaultCardDrawable = ContextCompat.getDrawable(parent.getContext(), R.drawable.movie);

        ImageCardView cardView = new VodInfoCardView(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(defaultBackgroundColor);

        // The info area gets the same background so the card is one color until a selection change
        // repaints both.
        cardView.findViewById(R.id.info_field)
                .setBackgroundColor(defaultBackgroundColor);

        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Movie movie = (Movie) item;

        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // A null title or studio leaves that field as it was.
        if (movie.getTitle() != null) {
            cardView.setTitleText(movie.getTitle());
        }
        if (movie.getStudio() != null) {
            cardView.setContentText(movie.getStudio());
        }
        View view = viewHolder.view;
        RequestBuilder<Drawable> requestBuilder;

        if (movie.getCardImageUrl() != null) {

            // The layout size is set only when a URL exists; the fallback branch keeps the image
            // view's current size.
            ViewGroup.LayoutParams layoutParams = cardView.getMainImageView().getLayoutParams();
            layoutParams.width = WIDTH;
            layoutParams.height = HEIGHT;
            cardView.getMainImageView().setLayoutParams(layoutParams);

            requestBuilder = Glide.with(view.getContext())
                    .load(movie.getCardImageUrl());
        } else {
            // Request builder for the default drawable, built from the request manager's Glide instance and context
            RequestManager requestManager = Glide.with(view.getContext());
            Drawable image = defaultCardImage;
            requestBuilder = requestManager.asDrawable().load(image);
        }

        // Both branches share these options: no animation, a 313 by 176 target, center crop,
        // cached source data and the fallback image on error.
        requestBuilder.dontAnimate()
                .override(WIDTH, HEIGHT)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(defaultCardImage)
                .into(cardView.getMainImageView());
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
