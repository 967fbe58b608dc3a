/*
 * A RecyclerView adapter over a list of TvOptionItem. Subclasses supply the items through
 * getMenuItems and handle clicks in selectRow. update copies the items into optionItems and
 * redraws the whole row. Each bind fills a card's icon, title and subtitle from its item and wires
 * the click.
 */
package com.solrorio.tv.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.menu.rows.TvOptionItem;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu row of option cards (icon, title, subtitle). A click on an enabled card calls selectRow
 * with the option's position.
 */
public abstract class MenuItemListAdapter extends RecyclerView.Adapter<MenuItemListAdapter.OptionHolder> {
    public final MainActivity activity;
    /**
     * Starts empty, so the row shows nothing until update is called.
     */
    public List<TvOptionItem> optionItems = new ArrayList<>();

    public MenuItemListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public abstract List<TvOptionItem> getMenuItems();

    /** Refreshes the cards whose state changed. */
    public abstract void refreshItems();

    public abstract void selectRow(int position);

    /** Rebuilds the cards. */
    public void update() {
        // A copy is taken, so later changes to the subclass's list do not show until the next
        // update; notifyDataSetChanged redraws every card.
        optionItems = new ArrayList<>(getMenuItems());
        notifyDataSetChanged();
    }

    public int indexOf(TvOptionItem item) {
        // Uses the items' equals and returns -1 when the item is not in the current list.
        return optionItems.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return optionItems.size();
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_card_option, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        final TvOptionItem item = optionItems.get(position);
        ImageView icon = holder.itemView.findViewById(R.id.item_icon);
        // A drawable icon wins over the resource id, just as title wins over titleResId below.
        if (item.icon != null) {
            icon.setImageDrawable(item.icon);
        } else {
            icon.setImageResource(item.iconResId);
        }
        TextView title = holder.itemView.findViewById(R.id.item_label);
        title.setText(item.title != null ? item.title : activity.getString(item.titleResId));
        TextView subtitle = holder.itemView.findViewById(R.id.description);
        subtitle.setText(item.subtitle);
        // The subtitle collapses (GONE) when absent, so it takes no space on the card.
        subtitle.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
        holder.itemView.setEnabled(item.enabled);
        // Disabled cards are drawn at half opacity; the click check below tests the enabled flag
        // again when the card is clicked.
        holder.itemView.setAlpha(item.enabled ? 1f : 0.5f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.enabled) {
                    // Passes the item's own position field, not the adapter position, so selectRow
                    // receives whatever position the item was built with.
                    selectRow(item.position);
                }
            }
        });
    }

    public static final class OptionHolder extends RecyclerView.ViewHolder {
        public OptionHolder(View view) {
            super(view);
        }
    }
}
