/*
 * Leanback image card whose main image view is looked up once, after the superclass has built its
 * layout, and kept in a final field.
 */
package app.tv;

import android.content.Context;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;

/** A search result card: the channel or program image with a title and a line of text. */
public final class MainImageView extends ImageCardView {
    public final ImageView imageView;

    public MainImageView(Context context) {
        super(context);
        imageView = getMainImageView();
    }
}
