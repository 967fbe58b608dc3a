/*
 * Builds wide movie cards. onCreateViewHolder loads the selection colors into instance fields and
 * wraps the card_video_wide layout in a SelectableCardView that reads them. onBindViewHolder loads
 * the image, sets the title, studio and description from HTML, and collapses the progress bar.
 * Binding casts this presenter to LivingRoomBackgroundPresenter for the fallback image and the
 * error drawable, so only that subclass can bind items. The image request is sized from the image
 * view's layout parameters converted from dp.
 */
package app.tv.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;


public abstract class WideCardPresenter<T extends BaseCardView> extends Presenter {
    public final int layoutResId;
    public final Context context;

    /**
     * -1 until onCreateViewHolder loads the colors; as a color int, -1 is opaque white.
     */
    public int selectedColor = -1;
    public int unselectedColor = -1;

    public WideCardPresenter(FragmentActivity activity) {
        this.context = activity;
        this.layoutResId = R.layout.card_video_wide;
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Colors are reloaded for every card created, so the values from the last parent context
        // apply to all cards of this presenter.
        this.unselectedColor = ContextCompat.getColor(parent.getContext(), R.color.black_tint_1);
        ContextCompat.getColor(parent.getContext(), R.color.white);
        this.selectedColor = ContextCompat.getColor(parent.getContext(), R.color.blue2);
        ContextCompat.getColor(parent.getContext(), R.color.white);

        Resources resources = parent.getResources();
        resources.getDrawable(R.drawable.default_background, null);

        SelectableCardView cardView = new SelectableCardView(this, this.context);
        cardView.setFocusable(true);
        // Inflated with a null parent, so the layout root's own layout parameters are dropped.
        cardView.addView(LayoutInflater.from(this.context).inflate(this.layoutResId, (ViewGroup) null));
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        View cardView = viewHolder.view;
        LivingRoomBackgroundPresenter presenter = (LivingRoomBackgroundPresenter) this;
        Movie movie = (Movie) item;

        final ImageView mainImageView = (ImageView) cardView.findViewById(R.id.main_image);
        String imageUrl = movie.getCardImageUrl();
        // The logo is the error image in both branches.
        Drawable cardDrawable = presenter.logoDrawable;
        RequestBuilder<Drawable> requestBuilder;

        // With a URL the card image is loaded, otherwise the presenter's living-room background.
        // Both use fitCenter, cached source data and a size passed width first, e.g. a 160 by 90
        // view requests dpToPx(160) by dpToPx(90).
        if (imageUrl != null) {
            final int height = mainImageView.getLayoutParams().height;
            final int width = mainImageView.getLayoutParams().width;

            RequestOptions requestOptions = new RequestOptions()
                    .override((int) TvUtils.dpToPx(width,context), (int) TvUtils.dpToPx(height,context));

            RequestBuilder<Drawable> baseRequest = Glide.with(context)
                    .asDrawable()
                    .load(movie.getCardImageUrl())
                    .error(cardDrawable);
            requestBuilder = baseRequest.fitCenter()
                    .apply(requestOptions)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
        } else {
            final int height = mainImageView.getLayoutParams().height;
            final int width = mainImageView.getLayoutParams().width;

            RequestOptions requestOptions = new RequestOptions()
                    .override((int) TvUtils.dpToPx(width,context), (int) TvUtils.dpToPx(height,context));

            RequestBuilder<Drawable> baseRequest = Glide.with(context)
                    .asDrawable()
                    .load(presenter.livingRoomBackground);
            requestBuilder = baseRequest.fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(cardDrawable)
                    .apply(requestOptions);
        }
        requestBuilder.into(mainImageView);

        String text = movie.getTitle();
        TextView title = (TextView) cardView.findViewById(R.id.videoWideTitle);
        // FROM_HTML_MODE_COMPACT needs API 24 or later. On failure the field is cleared, so a
        // recycled card does not show the previous item's text.
        try {
            title.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            e.printStackTrace();
            title.setText("");
        }

        // The studio and description follow the same rule as the title: a parse failure clears the
        // field.
        TextView primaryText = (TextView) cardView.findViewById(R.id.videoWidePrimaryText);
        try {
            primaryText.setText(Html.fromHtml(movie.getStudio(), Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            e.printStackTrace();
            primaryText.setText("");
        }
        TextView secondaryText = (TextView) cardView.findViewById(R.id.videoWideSecondaryText);
        try {
            secondaryText.setText(Html.fromHtml(movie.getDescription(), Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            e.printStackTrace();
            secondaryText.setText("");
        }
        ImageView brandImage = (ImageView) cardView.findViewById(R.id.brand_image);

        final ProgressBar progressView = (ProgressBar) cardView.findViewById(R.id.progressBarVideoWide);
        final ViewGroup.LayoutParams progressViewLayoutParams = progressView.getLayoutParams();
        // Height 0 collapses the progress bar on every bind, so wide cards never show watch
        // progress.
        progressViewLayoutParams.height = 0;
        progressView.setLayoutParams(progressViewLayoutParams);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        View cardView = viewHolder.view;
    }
}
