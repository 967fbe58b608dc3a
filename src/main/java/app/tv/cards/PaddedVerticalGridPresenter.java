package app.tv.cards;

import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.d3_2;

/**
 * Lets callers override the grid's top padding while keeping the other three sides.
 */
public final class PaddedVerticalGridPresenter extends d3_2 {

    public VerticalGridView gridView;
    public int topPadding = 0;

    public PaddedVerticalGridPresenter() {
        super(false);
    }

    @Override
    public final void j(d3_2.c_2 vh) {
        super.j(vh);
        gridView = vh.c;
        // A topPadding of zero or less keeps the grid's own top padding.
        int verticalPadding = topPadding > 0 ? topPadding : gridView.getPaddingTop();
        int paddingBottom2 = gridView.getPaddingBottom();
        int paddingRight = gridView.getPaddingRight();
        int paddingLeft = gridView.getPaddingLeft();

        gridView.setPadding(paddingLeft, verticalPadding, paddingRight, paddingBottom2);
    }
}
