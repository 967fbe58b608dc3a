/*
 * Card presenter for leanback BaseCardView items, created from an activity and holding a settable
 * placeholder drawable.
 */
package app.tv.cards;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public final class FragmentPosterPresenter extends SideInfoPresenter<androidx.leanback.widget.BaseCardView> {

    public Drawable placeholder;

    public FragmentPosterPresenter(FragmentActivity fragment) {
        super(fragment);
    }
}
