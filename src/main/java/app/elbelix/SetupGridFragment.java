/*
 * Shows a Leanback VerticalGridPresenter grid inside the lb_vertical_grid_fragment layout. Callers
 * must set gridPresenter and adapter, and may set itemSelectedListener, before onCreateView runs.
 * onCreateView then creates and binds the grid view holder and reapplies any remembered
 * selectedPosition. selectionListener keeps selectedPosition in step with the grid and forwards
 * each selection, and childLaidOutListener acts when child 0 is laid out. gridViewHolder exists
 * only between onCreateView and onDestroyView.
 */
package app.elbelix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseOnItemViewSelectedListener;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildLaidOutListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.solrorio.tv.R;

public class SetupGridFragment extends Fragment {
    public ObjectAdapter adapter;
    public VerticalGridPresenter.ViewHolder gridViewHolder;
    public OnItemViewClickedListener itemClickedListener;
    public OnItemViewSelectedListener itemSelectedListener;
    /**
     * -1 means no position is remembered, so onCreateView leaves the grid's own default selection.
     */
    public int selectedPosition = -1;
    public VerticalGridPresenter gridPresenter;
    public final OnItemViewSelectedListener selectionListener = new OnItemViewSelectedListener() {
        @Override
        public final void onItemSelected(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row rowObject) {
            Row row = rowObject;
            // Reads the position from the grid rather than from the event, so gridViewHolder must
            // be non-null here.
            int position = SetupGridFragment.this.gridViewHolder.getGridView().getSelectedPosition();
            // Only a changed position updates selectedPosition and reaches hasPreviousViewInSameRow. The outer listener
            // is called on every selection.
            if (position != selectedPosition) {
                selectedPosition = position;
                gridViewHolder.getGridView().hasPreviousViewInSameRow(position);
            }
            // itemSelectedListener is optional; when it is null the event stops here.
            BaseOnItemViewSelectedListener listener = itemSelectedListener;
            if (listener != null) {
                listener.onItemSelected(viewHolder, item, rowViewHolder, row);
            }
        }
    };
    public final OnChildLaidOutListener childLaidOutListener = new OnChildLaidOutListener() {
        @Override
        public final void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
            // Once the child at position 0 is laid out, the remembered position is passed to
            // hasPreviousViewInSameRow again.
            if (position == 0) {
                gridViewHolder.getGridView().hasPreviousViewInSameRow(selectedPosition);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.lb_vertical_grid_fragment, container, false);
        ViewGroup gridDock = (ViewGroup) root.findViewById(R.id.browse_grid_dock);
        // gridPresenter and adapter must be set before the view is created.
        gridDock.addView((gridViewHolder = gridPresenter.onCreateViewHolder(gridDock)).view);
        // Attached before the adapter is bound, so the listener is in place when the first
        // children are laid out.
        gridViewHolder.getGridView().setOnChildLaidOutListener(childLaidOutListener);
        if (gridViewHolder != null) {
            gridPresenter.onBindViewHolder(gridViewHolder, adapter);
            // Restores a position kept from an earlier view, since selectedPosition outlives
            // onDestroyView.
            int n = selectedPosition;
            if (selectedPosition != -1) {
                gridViewHolder.getGridView().setSelectedPosition(n);
            }
        }
        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Both inner listeners dereference gridViewHolder, so they must not fire after this point.
        gridViewHolder = null;
    }
}
