/*
 * Leanback vertical grid with large focus zoom and no focus dimming whose top padding can be
 * replaced by topPadding, keeping the other three paddings of the view.
 */
package app.tv.cards;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.VerticalGridPresenter;

public final class PaddedVerticalGridPresenter extends VerticalGridPresenter {

    /**
     * Grid of the most recently initialized view holder.
     */
    public VerticalGridView gridView;
    public int topPadding = 0;

    public PaddedVerticalGridPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_LARGE, false);
    }

    @Override
    protected final void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
        super.initializeGridViewHolder(vh);
        gridView = vh.getGridView();
        // A topPadding of 48 gives a top padding of 48; 0 or less keeps the layout's own value. It
        // must be set before view holders are created.
        int verticalPadding = topPadding > 0 ? topPadding : gridView.getPaddingTop();
        int paddingBottom2 = gridView.getPaddingBottom();
        int paddingRight = gridView.getPaddingRight();
        int paddingLeft = gridView.getPaddingLeft();

        gridView.setPadding(paddingLeft, verticalPadding, paddingRight, paddingBottom2);
    }
}
