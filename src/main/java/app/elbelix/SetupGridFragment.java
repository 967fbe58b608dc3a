package app.elbelix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.d3_2;
import androidx.leanback.widget.e2_2;
import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.h2_2;
import androidx.leanback.widget.i1_2;
import androidx.leanback.widget.l1_2;
import androidx.leanback.widget.l_2;
import androidx.leanback.widget.m1_2;
import androidx.leanback.widget.z1_2;

import com.solrorio.tv.R;

public class SetupGridFragment extends Fragment {
    public g1_2 gridPresenter;
    public d3_2.c_2 gridViewHolder;
    public l1_2 itemClickedListener;
    public m1_2 itemSelectedListener;
    /**
     * -1 means nothing has been selected yet, and onCreateView restores any other value.
     */
    public int selectedPosition = -1;
    public d3_2 rowPresenter;
    public final m1_2 selectionListener = new m1_2() {
        @Override
        public final void a(z1_2.a_2 viewHolder, Object item, h2_2.b_2 rowViewHolder, Object rowObject) {
            e2_2 row = (e2_2) rowObject;
            int position = SetupGridFragment.this.gridViewHolder.c.getSelectedPosition();
            // Only a changed position updates selectedPosition and reaches K. The outer listener
            // is called on every selection.
            if (position != selectedPosition) {
                selectedPosition = position;
                gridViewHolder.c.K(position);
            }
            l_2 listener = itemSelectedListener;
            if (listener != null) {
                listener.a(viewHolder, item, rowViewHolder, row);
            }
        }
    };
    public final i1_2 childLaidOutListener = new i1_2() {
        @Override
        public final void a(int position) {
            // Once the child at position 0 is laid out, the remembered position is passed to K
            // again.
            if (position == 0) {
                gridViewHolder.c.K(selectedPosition);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.lb_vertical_grid_fragment, container, false);
        ViewGroup gridDock = (ViewGroup) root.findViewById(R.id.browse_grid_dock);
        // rowPresenter and gridPresenter must be set before the view is created.
        gridDock.addView((gridViewHolder = rowPresenter.d(gridDock)).a);
        gridViewHolder.c.setOnChildLaidOutListener(childLaidOutListener);
        if (gridViewHolder != null) {
            rowPresenter.c(gridViewHolder, gridPresenter);
            int n = selectedPosition;
            if (selectedPosition != -1) {
                gridViewHolder.c.setSelectedPosition(n);
            }
        }
        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The listeners above dereference gridViewHolder without a null check, so they must not
        // fire after this.
        gridViewHolder = null;
    }
}
