/*
 * Builds side-info cards. onCreateViewHolder inflates a layout into a focusable base card, and
 * onBindViewHolder fills the card's image, title, studio, description and progress bar from a
 * Movie. Binding casts this presenter to FragmentPosterPresenter, which holds the placeholder
 * drawable and is handed to the image listener, so only that subclass can bind items. The image is
 * loaded through Glide at the view's layout size converted from dp.
 */
package app.tv.cards;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.BaseCardView;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public abstract class SideInfoPresenter<T extends BaseCardView> extends Presenter {

    public final Context context;

    public SideInfoPresenter(FragmentActivity context) {
        super();
        this.context = context;
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The layout is inflated with a null parent, so its root's layout parameters are not
        // applied inside the card.
        BaseCardView cardView = new BaseCardView(context, null, R.style.SideInfoCardStyle);
        cardView.setFocusable(true);
        cardView.addView(LayoutInflater.from(context).inflate(R.layout.side_info_card, null));
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Movie movie = (Movie) item;
        T cardView = (T) viewHolder.view;
        FragmentPosterPresenter presenter = (FragmentPosterPresenter) this;

        final  ImageView mainImageView = (ImageView)cardView.findViewById(R.id.main_image);

        // Reloaded on every bind; the placeholder also serves as the error image.
        presenter.placeholder = ContextCompat.getDrawable(context, R.raw.notvlogo);

        // With no image URL nothing is loaded, and the image view keeps whatever it showed before.
        if (movie.getCardImageUrl() != null) {
            // The names are swapped, but override still gets (width, height): a 200 wide, 100
            // high view gives override(dpToPx(200), dpToPx(100)).
            final int _width=mainImageView.getLayoutParams().height;
            final int _height=mainImageView.getLayoutParams().width;

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(presenter.placeholder)
                    .error(presenter.placeholder);

            options.override(TvUtils.dpToPx(_height,context), TvUtils.dpToPx(_width,context));

            Glide.with(context)
                    .load(movie.getCardImageUrl())
                    .apply(options)
                    .listener(new PosterImageTarget(presenter, movie, options, mainImageView))
                    .into(mainImageView);
        }

        ((TextView) cardView.findViewById(R.id.primary_text)).setText(movie.getTitle());
        ((TextView) cardView.findViewById(R.id.secondary_text)).setText(movie.getStudio());

        final ProgressBar progressView = (ProgressBar) cardView.findViewById(R.id.progressBarSideInfo);
        progressView.setProgressTintList(ColorStateList.valueOf(Color.RED));
        final ViewGroup.LayoutParams progressViewLayoutParams = progressView.getLayoutParams();

        long watchedPosition = movie.getWatchedPosition();

        // A non-negative position is raised to at least 100 and turned into a percent of the
        // length, capped at 100: 3000 of 6000 gives 50, and 50 of 6000 gives 100 * 100 / 6000 = 1.
        if (watchedPosition >= 0) {

            watchedPosition = movie.getWatchedPosition();
            if (watchedPosition < 100) {
                watchedPosition = 100;
            }
            // A length of 0 makes the float division infinite; the int cast turns that into
            // Integer.MAX_VALUE, which min caps to 100.
            progressView.setProgress(Math.min(100, (int) (watchedPosition * 100.0F / movie.getMovieLength())));
            progressViewLayoutParams.height = View.GONE;
        } else if (watchedPosition == -2) { // finished
            progressView.setProgress(100);
            progressViewLayoutParams.height = View.GONE;
        } else {
            progressViewLayoutParams.height = View.VISIBLE;
        }
        progressView.setLayoutParams(progressViewLayoutParams);

        ((TextView) cardView.findViewById(R.id.extra_text)).setText(movie.getDescription());
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        T cardView = (T) viewHolder.view;
    }
}
