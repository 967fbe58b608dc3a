package app.playlist;

import androidx.datastore.preferences.protobuf.n_2;
import androidx.leanback.widget.k0_2;

/**
 * Both overrides return false for every pair of items.
 */
public final class ItemDiffCallback extends n_2 {
    public ItemDiffCallback() {
        super(0);
    }

    @Override
    public final boolean g(k0_2 oldItem, k0_2 newItem) {
        // The setting and the toString calls leave the result false.
        boolean prefixEnabled = PlaylistSettings.channelPrefixEnabled;
        oldItem.toString();
        newItem.toString();
        return false;
    }

    @Override
    public final boolean h(k0_2 oldItem, k0_2 newItem) {
        return false;
    }
}
