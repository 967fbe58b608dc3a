/*
 * Binds a channel's app link to a menu card. bind resolves the card's launch intent and fills the
 * title and app-info text from the shared label cache, or starts async loaders. It starts an icon
 * loader when the icon is uncached and hands the poster load to an AppLinkBitmapTarget.
 * applyBitmap puts a decoded poster on the image view. The AppInfoCache is static, shared by every
 * card and keyed by input id.
 */
package com.solrorio.tv.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.image.ImageLoader;
import app.menu.rows.AppIconLoader;
import app.menu.rows.AppLabelLoader;
import app.menu.rows.AppLabelTextLoader;
import app.menu.rows.AppLinkBitmapTarget;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;

import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * The app-link card of the channels row: the channel's app link (poster, text) or, without one,
 * a card that opens the input's app. The app's icon and label are loaded once per input.
 */
public class AppLinkCardView extends LinearLayout {

    /** Icons and labels of the inputs' apps, by input id. */
    public static final class AppInfoCache {
        public final HashMap<String, Drawable> icons = new HashMap<>();
        public final HashMap<String, CharSequence> labels = new HashMap<>();
    }

    /**
     * One static cache serves every card, and appInfoCache always points at it, so entries survive
     * rebinding and card recycling.
     */
    public static final AppInfoCache sharedCache = new AppInfoCache();

    public final AppInfoCache appInfoCache = sharedCache;
    public PackageManager packageManager;
    public ImageView imageView;
    public TextView textView;
    public TextView appInfoView;
    public int iconWidth;
    public int iconHeight;
    public int iconColorFilter;
    public Channel channel;
    public Intent intent;

    public AppLinkCardView(Context context) {
        this(context, null);
    }

    public AppLinkCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        packageManager = context.getPackageManager();
        // A 24dp size converted to pixels: at density 2.0 this gives 48 px for both width and
        // height, and the cast drops any fraction.
        iconWidth = iconHeight = (int) (24 * getResources().getDisplayMetrics().density);
        // ARGB white with alpha 0x99, about 60% opaque.
        iconColorFilter = 0x99FFFFFF;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These views must exist in the inflated layout; bind and setText assume onFinishInflate
        // has already run.
        imageView = findViewById(R.id.main_image);
        textView = findViewById(R.id.title);
        appInfoView = findViewById(R.id.description);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** The app link's intent, or the input app's launch intent; null when there is none. */
    public Intent getIntent() {
        return intent;
    }

    public void bind(Channel channel) {
        this.channel = channel;
        // The intent is reset first, so a recycled card never keeps the previous channel's intent.
        intent = null;
        String linkUri = channel.getAppLinkIntentUri();
        if (linkUri != null) {
            try {
                // A link that is not a valid intent URI is dropped, and the package's launch
                // intent is tried instead.
                intent = Intent.parseUri(linkUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                intent = null;
            }
        }
        ApplicationInfo info = null;
        try {
            // A missing package or a null package name both leave info null, which skips every
            // label and icon loader below.
            info = packageManager.getApplicationInfo(channel.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            info = null;
        }
        // Falls back to the leanback launch intent of the channel's package. This can still be
        // null when the package has no leanback launcher, and then a click on the card in
        // MenuPresenter launches nothing.
        if (intent == null && channel.getPackageName() != null) {
            intent = packageManager.getLeanbackLaunchIntentForPackage(channel.getPackageName());
        }
        String inputId = channel.getInputId();
        // Title order: the channel's own app-link text, then the cached label inside the launcher
        // string, then an async load. If none applies, the text is left as it was.
        if (channel.getAppLinkText() != null) {
            setText(channel.getAppLinkText());
        } else if (appInfoCache.labels.containsKey(inputId)) {
            setText(getContext().getString(R.string.channels_item_app_link_app_launcher, appInfoCache.labels.get(inputId)));
        } else if (info != null) {
            new AppLabelTextLoader(this, info).execute();
        }
        // The description always shows the bare app label, whether cached or loaded.
        if (appInfoCache.labels.containsKey(inputId)) {
            appInfoView.setText(appInfoCache.labels.get(inputId));
        } else if (info != null) {
            new AppLabelLoader(this, info).execute();
        }
        // The icon is only loaded here, not shown, and only when the cache has none for this
        // input.
        if (!appInfoCache.icons.containsKey(inputId) && info != null) {
            new AppIconLoader(this, info).execute();
        }
        // The placeholder goes in first, so a recycled card does not show the previous poster
        // while the new one loads; it stays when there is no poster URI.
        imageView.setImageResource(R.drawable.ic_live_channels_96x96);
        String poster = channel.getAppLinkPosterArtUri();
        if (poster != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.card_image_layout_width);
            int height = getResources().getDimensionPixelSize(R.dimen.card_image_layout_height);
            ImageLoader.loadImage(getContext(), poster, width, height, new AppLinkBitmapTarget(this, channel, iconWidth));
        }
    }

    /** Shows the loaded poster on the card. */
    public static void applyBitmap(AppLinkCardView cardView, Bitmap bitmap, int iconSize) {
        // A failed load passes null, and the placeholder stays.
        if (bitmap == null) {
            return;
        }
        cardView.imageView.setImageDrawable(new BitmapDrawable(cardView.getResources(), bitmap));
    }
}
