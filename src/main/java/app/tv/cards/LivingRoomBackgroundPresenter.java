/*
 * Wide-card presenter that loads two drawables once at construction: a living-room background and
 * a logo.
 */
package app.tv.cards;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import com.solrorio.tv.R;

import androidx.core.content.ContextCompat;

public final class LivingRoomBackgroundPresenter<T extends androidx.leanback.widget.BaseCardView> extends WideCardPresenter {
    public final Drawable livingRoomBackground;
    public final Drawable logoDrawable;


    /**
     * The logo id is a raw resource passed where a drawable id is expected, which is why the
     * resource-type lint check is suppressed.
     */
    @SuppressLint("ResourceType")
    public LivingRoomBackgroundPresenter(FragmentActivity fragment) {
        super(fragment);
        this.livingRoomBackground = ContextCompat.getDrawable(fragment, R.drawable.bg_living_room);
        this.logoDrawable = ContextCompat.getDrawable(fragment, R.raw.notvlogo);
    }
}
