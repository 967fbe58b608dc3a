/*
 * A side panel fragment: a title over a vertical list whose rows the subclass builds. onCreate
 * takes the channel and program managers, and onCreateView then builds itemList and attaches the
 * adapter. The adapter reads the fragment's current itemList on every call and picks a layout from
 * each row's layout id. Its holders pass clicks and focus to their rows and clear a row's view
 * when the holder is recycled.
 */
package sidepanel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import app.tv.playback.AppComponents;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.data.ProgramDataManager;

import java.util.ArrayList;

/**
 * A side panel of the Live TV screen: a title over a vertical list of rows (BaseRowItem) that
 * the subclass builds.
 */
public abstract class BaseSidePanelFragment extends Fragment {
    /** Layouts inflated ahead of time so the first panel opens fast. */
    public static final int[] preloadLayouts = {
            R.layout.side_panel_fragment,
            R.layout.side_panel_header_item,
            R.layout.side_panel_row_item,
            R.layout.side_panel_channel_item,
            R.layout.side_panel_category_item,
    };

    /**
     * Set in onCreate, which runs before onCreateView, so subclasses can use it in buildItems.
     */
    public ChannelDataManager channelData;
    /** The programs, for the program on air shown under each channel. */
    public ProgramDataManager random;
    public VerticalGridView listView;
    /**
     * Created with the fragment and kept; it always reads the itemList field, so replacing the
     * list and notifying is enough to refresh.
     */
    public final ItemAdapter adapter = new ItemAdapter();
    /**
     * Holds BaseRowItem objects only: the adapter casts each element, and any other object would
     * throw ClassCastException.
     */
    public ArrayList itemList = new ArrayList();

    public abstract String getTitle();

    public abstract ArrayList buildItems();

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppComponents components = AppComponents.from(getActivity());
        channelData = components.getChannelDataManager();
        random = components.getProgramDataManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.side_panel_fragment, container, false);
        ((TextView) root.findViewById(R.id.side_panel_title)).setText(getTitle());
        listView = root.findViewById(R.id.side_panel_list);
        // Built before the adapter is set, so the first layout already sees the rows.
        itemList = buildItems();
        listView.setAdapter(adapter);
        return root;
    }

    /** Rebuilds the rows. */
    public void reload() {
        itemList = buildItems();
        // Without this notification the list would go on showing rows from the old list.
        adapter.notifyDataSetChanged();
    }

    public void selectPosition(int position) {
        // Before onCreateView there is no list, and the call does nothing.
        if (listView != null) {
            listView.setSelectedPosition(position);
        }
    }

    /** Shows the fragment's rows; each row keeps its view while bound. */
    public final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.RowHolder> {

        public final class RowHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnFocusChangeListener {
            /**
             * The row this holder shows; null after recycling, so a late click or focus event is
             * dropped.
             */
            public BaseRowItem item;

            public RowHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                view.setOnFocusChangeListener(this);
            }

            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.onClick();
                }
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && item != null) {
                    item.onSelect();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id serves as the view type, so rows with different layouts never
            // share a holder, and onCreateViewHolder can inflate viewType directly; e.g. a
            // HeaderItem inflates side_panel_header_item.
            return ((BaseRowItem) itemList.get(position)).getLayoutId();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            BaseRowItem item = (BaseRowItem) itemList.get(position);
            holder.item = item;
            // Set on every bind because a holder can be reused for another row with the same
            // layout but a different focus rule.
            holder.itemView.setFocusable(item.isFocusable());
            item.bindView(holder.itemView);
        }

        @Override
        public void onViewRecycled(RowHolder holder) {
            if (holder.item != null) {
                // Clears the row's view so that its notifyUpdated does not redraw a view that may
                // now show another row.
                holder.item.onReset();
                holder.item = null;
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }
}
