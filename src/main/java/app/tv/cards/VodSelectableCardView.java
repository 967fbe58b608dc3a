/*
 * Leanback image card whose background and info field follow its selection state, using colors
 * held as statics in VodPresenter.
 */
package app.tv.cards;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

import com.solrorio.tv.R;

public final class VodSelectableCardView extends ImageCardView {

    /**
     * Repaints the card and its info field before the framework handles selection. The colors are
     * whatever VodPresenter last loaded, or 0 before then.
     */
    @Override
    public void setSelected(boolean selected) {
        // The statics are read on every call, and the value 0 is a fully transparent ARGB color.
        int color = selected ? VodPresenter.selectedBackgroundColor : VodPresenter.defaultBackgroundColor;
        setBackgroundColor(color);
        this.findViewById(R.id.info_field).setBackgroundColor(color);
        super.setSelected(selected);
    }

    public VodSelectableCardView(Context context) {
        super(context);
    }
}
