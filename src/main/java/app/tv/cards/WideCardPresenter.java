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
import androidx.leanback.widget.f_2;

import com.bumptech.glide.k_2;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import l4.l_2;

import s4.p_2;

/**
 * Wide cards from card_video_wide. onBindViewHolder casts this to VideoWideCardPresenter, so only
 * that subclass may be used.
 */
public abstract class WideCardPresenter<T extends f_2> extends Presenter {
    public final int layoutResId;
    public final Context context;

    public int selectedColor = -1;
    public int unselectedColor = -1;

    public WideCardPresenter(FragmentActivity activity) {
        this.context = activity;
        this.layoutResId = R.layout.card_video_wide;
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Colors are re-read on every holder creation and shared by all cards through
        // SelectableCardView.
        this.unselectedColor = ContextCompat.getColor(parent.getContext(), R.color.black_tint_1);
        ContextCompat.getColor(parent.getContext(), R.color.white);
        this.selectedColor = ContextCompat.getColor(parent.getContext(), R.color.blue2);
        ContextCompat.getColor(parent.getContext(), R.color.white);

        Resources resources = parent.getResources();
        resources.getDrawable(R.drawable.default_background, null);

        SelectableCardView cardView = new SelectableCardView(this, this.context);
        cardView.setFocusable(true);
        cardView.addView(LayoutInflater.from(this.context).inflate(this.layoutResId, (ViewGroup) null));
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        View cardView = viewHolder.view;
        VideoWideCardPresenter presenter = (VideoWideCardPresenter) this;
        Movie movie = (Movie) item;

        final ImageView mainImageView = (ImageView) cardView.findViewById(R.id.main_image);
        String imageUrl = movie.getCardImageUrl();
        Drawable cardDrawable = presenter.defaultCardDrawable;
        k_2 requestBuilder;

        // With a URL the card loads it. Without one, it loads presenter.livingRoomBackground, and
        // both paths size the request the same way.
        if (imageUrl != null) {
            final int height = mainImageView.getLayoutParams().height;
            final int width = mainImageView.getLayoutParams().width;

            // Here width and height are named correctly, and both are converted from dp.
            b5.f_2 requestOptions = new b5.f_2()
                    .m(TvUtils.dpToPx(width,context), TvUtils.dpToPx(height,context));

            b5.a_2 baseRequest = (k_2) com.bumptech.glide.b_2.d(context)
                    .i()
                    .G(movie.getCardImageUrl())
                    .h(cardDrawable);
            requestBuilder = (k_2) ((k_2) baseRequest.p(s4.k_2.a, new p_2(), true))
                    .z(requestOptions)
                    .e(l_2.c);
        } else {
            final int height = mainImageView.getLayoutParams().height;
            final int width = mainImageView.getLayoutParams().width;

            b5.f_2 requestOptions = new b5.f_2()
                    .m(TvUtils.dpToPx(width,context), TvUtils.dpToPx(height,context));

            b5.a_2 baseRequest = com.bumptech.glide.b_2.d(context)
                    .i()
                    .F(presenter.livingRoomBackground);
            requestBuilder = ((k_2) ((k_2) ((k_2) baseRequest.p(s4.k_2.a, new p_2(), true))
                    .e(l_2.c))
                    .h(cardDrawable))
                    .z(requestOptions);
        }
        requestBuilder.C(mainImageView);

        String text = movie.getTitle();
        TextView title = (TextView) cardView.findViewById(R.id.videoWideTitle);
        // FROM_HTML_MODE_COMPACT needs API 24 or later. On failure the field keeps its old text,
        // which on a recycled card belongs to the previous item.
        try {
            title.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView primaryText = (TextView) cardView.findViewById(R.id.videoWidePrimaryText);
        try {
            primaryText.setText(Html.fromHtml(movie.getStudio(), Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView secondaryText = (TextView) cardView.findViewById(R.id.videoWideSecondaryText);
        try {
            secondaryText.setText(Html.fromHtml(movie.getDescription(), Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView brandImage = (ImageView) cardView.findViewById(R.id.brand_image);

        final ProgressBar progressView = (ProgressBar) cardView.findViewById(R.id.progressBarVideoWide);
        final ViewGroup.LayoutParams progressViewLayoutParams = progressView.getLayoutParams();
        // This card always collapses its progress bar to zero height.
        progressViewLayoutParams.height = 0;
        progressView.setLayoutParams(progressViewLayoutParams);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        View cardView = viewHolder.view;
    }
}
