/*
 * Image card that repaints itself and its info_field area with VodCardPresenter's static selected
 * or default color whenever its selection changes.
 */
package app.tv.cards;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

import com.solrorio.tv.R;

public final class VodInfoCardView extends ImageCardView {

    @Override
    public final void setSelected(boolean selected) {
        // Both static colors are 0 until VodCardPresenter.onCreateViewHolder has run once.
        int color = selected ? VodCardPresenter.selectedBackgroundColor : VodCardPresenter.defaultBackgroundColor;
        setBackgroundColor(color);
        findViewById(R.id.info_field).setBackgroundColor(color);
        super.setSelected(selected);
    }

    public VodInfoCardView(Context context) {
        super(context);
    }
}
