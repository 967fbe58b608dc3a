/*
 * Card whose background switches between the owning presenter's selected and unselected colors on
 * every selection change.
 */
package app.tv.cards;

import android.content.Context;

import androidx.leanback.widget.BaseCardView;

import com.solrorio.tv.R;

public final class SelectableCardView extends BaseCardView {
    public final WideCardPresenter presenter;

    public SelectableCardView(WideCardPresenter presenter, Context context) {
        super(context, null, R.style.BaseCardStyle);
        this.presenter = presenter;
    }

    @Override
    public final void setSelected(boolean selected) {
        // Colors are read at call time, so they are -1 until the presenter's onCreateViewHolder
        // has loaded them.
        int color = selected ? presenter.selectedColor : presenter.unselectedColor;
        setBackgroundColor(color);
        super.setSelected(selected);
    }
}
