/*
 * Recycler adapter for side-panel list items, where each item supplies its own layout id as the
 * view type. Binding links a holder to its item and owner, then calls bind and refresh on the
 * item; recycling reverses this. A click on a radio option unchecks the neighboring run of radio
 * options, then selects the item either at once or after the ripple animation through
 * DeferredCallback.
 */
package app.settings.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.RippleDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

import options.ListItem;
import options.RadioButtonOption;

public abstract class SidePanelAdapter extends RecyclerView.Adapter implements View.OnKeyListener {

    public final Activity activity;
    /**
     * Not final: the search watcher swaps in a filtered list and calls refreshItems.
     */
    public List<ListItem> items;

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        List<ListItem> items = this.items;
        // The item's layout id doubles as the view type, so onCreateViewHolder inflates it
        // directly.
        int layoutId = items.get(position)
                .getLayoutId();
        return layoutId;
    }

    @Override
    public final boolean onKey(View v, int i, KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Every key event is consumed: down actions return early, and every switch branch also
        // returns true.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                event.getAction();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                event.getAction();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                event.getAction();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                event.getAction();
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                event.getAction();
                return true;
            default:
                return true;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SidePanelViewHolder viewHolder = (SidePanelViewHolder) holder;

        List<ListItem> items = this.items;
        ListItem item = items.get(position);

        // Owner and item are stored first so the click handler can look up this item's position in
        // owner.items.
        viewHolder.owner = this;
        viewHolder.item = item;

        View root = viewHolder.itemView;
        item.bind(root);
        viewHolder.item.refresh();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View itemView = inflater.inflate(viewType, null, false);
        return new SidePanelViewHolder(itemView);
    }

    /** Redraws the list after its items were replaced. */
    public final void refreshItems() {
        notifyDataSetChanged();
    }

    public SidePanelAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        SidePanelViewHolder viewHolder = (SidePanelViewHolder) holder;
        // Unbinding and clearing both fields means a pending DeferredCallback sees a null item and
        // skips it.
        viewHolder.item.unbind();
        viewHolder.item = null;
        viewHolder.owner = null;
    }

    public static final class SidePanelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        /**
         * Set on bind and cleared on recycle; click handling reads its items list.
         */
        public SidePanelAdapter owner;

        public ListItem item;

        @Override
        public final void onClick(View view) {
            view.toString();
            ListItem selected = item;
            if (selected instanceof RadioButtonOption) {
                SidePanelAdapter owner = this.owner;
                ListItem selectedInstance = item;
                // Radio options in one contiguous run act as a group: with Header, R1, R2, R3,
                // Checkbox, clicking R2 unchecks R1 and R3. The walks stop at the list ends or at
                // the first non-radio item.
                int position = owner.items.indexOf(selectedInstance);

                // The clicked item itself is not touched by these loops.
                int prev = position - 1;
                while (true) {
                    if (prev < 0) break;
                    int currentPrev = prev;
                    Object candidate = owner.items.get(currentPrev);
                    ListItem listItem = (ListItem) candidate;
                    if (!(listItem instanceof RadioButtonOption)) break;
                    int j = prev;
                    ListItem listItem2 = owner.items.get(j);
                    ((RadioButtonOption) listItem2).setChecked(false);
                    prev--;
                }

                int next = position;
                while (true) {
                    next++;
                    if (next >= owner.items.size()) break;
                    ListItem candidate = owner.items.get(next);
                    if (!(candidate instanceof RadioButtonOption)) break;
                    ((RadioButtonOption) candidate).setChecked(false);
                }
            }

            // With a ripple background, selection waits for the ripple duration so the animation
            // can play before onSelected runs.
            if (view.getBackground() instanceof RippleDrawable) {
                Resources res = view.getResources();
                int duration = res.getInteger(R.integer.side_panel_ripple_anim_duration);
                DeferredCallback deferred = new DeferredCallback(this, 0);
                view.postDelayed(deferred, duration);
            } else {
                ListItem current = item;
                current.onSelected();
            }
        }

        @Override
        public final void onFocusChange(View view, boolean hasFocus) {
            ListItem listItem;
            if (hasFocus) {
                listItem = item;
                listItem.getClass();
            }
        }


        public SidePanelViewHolder(View view) {
            super(view);
            // The holder registers itself for clicks and focus changes on its row view.
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
        }
    }
}
