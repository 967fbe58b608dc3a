/*
 * Leanback presenter that shows Movie items as selectable image cards with title, studio and a
 * poster loaded through Glide. onCreateViewHolder reads the card colors into static fields and the
 * logo into an instance field. onBindViewHolder then uses that logo as the fallback image, so a
 * holder must be created before any bind. Unbinding clears the card images so a recycled card
 * starts blank.
 */
package app.tv.cards;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import androidx.core.content.ContextCompat;

public final class VodPresenter extends Presenter {
    /**
     * Static, so every instance shares these colors; each onCreateViewHolder call overwrites them
     * from the current context.
     */
    public static int selectedBackgroundColor;
    public static int defaultBackgroundColor;
    /**
     * Null until the first onCreateViewHolder call; used for cards with no image URL and for
     * failed loads.
     */
    public Drawable logoDrawable;

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder cardViewHolder, Object item) {
        // Items given to this presenter must be Movie instances; anything else throws
        // ClassCastException.
        Movie movie = (Movie) item;
        ImageCardView movieCardView = (ImageCardView) cardViewHolder.view;

        movieCardView.setTitleText(movie.getTitle());
        movieCardView.setContentText(movie.getStudio());

        // A movie without a card image URL shows the logo instead of a loaded image.
        if (movie.getCardImageUrl() != null) {
            ViewGroup.LayoutParams layoutParams = movieCardView.getMainImageView().getLayoutParams();
            layoutParams.width = 310;
            layoutParams.height = 450;
            // The view is fixed at 310x450 before loading. The request below decodes at the same
            // size and keeps only the fetched source data in the disk cache. It center-crops the
            // image and shows the logo if the load fails.
            movieCardView.getMainImageView().setLayoutParams(layoutParams);
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder)
                    ((RequestBuilder) ((RequestBuilder) Glide.with(cardViewHolder.view.getContext())
                            .load(movie.getCardImageUrl())
                            .dontAnimate())
                            .override(310, 450))
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                            .centerCrop())
                            .error(this.logoDrawable))
                            .into(movieCardView.getMainImageView());
        } else {
            // Cancels any request still pending for this recycled view, so an older poster cannot
            // land over the logo.
            Glide.with(cardViewHolder.view.getContext()).clear(movieCardView.getMainImageView());
            movieCardView.setMainImage(this.logoDrawable);
        }
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Colors are read again for every new holder, using the parent's context.
        defaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.vod_default_background);
        selectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.vod_selected_background);
        ContextCompat.getColor(parent.getContext(), R.color.vod_selected_background);
        ContextCompat.getColor(parent.getContext(), R.color.vod_external_background);
        logoDrawable = ContextCompat.getDrawable(parent.getContext(), R.raw.notvlogo);

        ContextCompat.getDrawable(parent.getContext(), R.drawable.movie);

        ImageCardView cardView = new VodSelectableCardView(parent.getContext());

        cardView.setFocusable(true);
        // Focusable in both modes so the card can be selected by D-pad and in touch mode.
        cardView.setFocusableInTouchMode(true);

        cardView.setBackgroundColor(defaultBackgroundColor);
        // The card's info area gets the same default color as the card itself.
        cardView.findViewById(R.id.info_field).setBackgroundColor(defaultBackgroundColor);

        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder cardViewHolder) {
        ImageCardView cardView = (ImageCardView) cardViewHolder.view;

        // Both images are cleared so a recycled card shows nothing from its previous movie until
        // it is bound again.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
