/*
 * Leanback diff callback for GuidedAction lists whose two checks both return false, so on each
 * list update no old item is matched to a new one and every action counts as changed.
 */
package app.playlist;

import androidx.leanback.widget.GuidedAction;

import androidx.leanback.widget.DiffCallback;

public final class ItemDiffCallback extends DiffCallback<GuidedAction> {
    public ItemDiffCallback() {
        super();
    }

    @Override
    public final boolean areContentsTheSame(GuidedAction oldItem, GuidedAction newItem) {
        boolean prefixEnabled = JsonPlaylistFragment.channelPrefixEnabled;
        oldItem.toString();
        newItem.toString();
        return false;
    }

    @Override
    public final boolean areItemsTheSame(GuidedAction oldItem, GuidedAction newItem) {
        return false;
    }
}
