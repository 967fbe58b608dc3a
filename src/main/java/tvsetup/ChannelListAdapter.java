/*
 * Display-only list adapter for pairs of strings: each tif_channel_list row shows the pair's first
 * value as the channel name and its second value as the number.
 */
package tvsetup;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrorio.tv.R;

import java.util.ArrayList;

public final class ChannelListAdapter extends BaseAdapter {
    /**
     * Public, mutable backing list; rows reflect whatever it holds when the list view asks for
     * them.
     */
    public final ArrayList<Pair<String, String>> channels = new ArrayList<>();

    /**
     * This and isEnabled both return false, so no row can be selected or clicked.
     */
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final int getCount() {
        return this.channels.size();
    }

    public final Object getItem(int i) {
        return this.channels.get(i);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        // A recycled row is reused as is, and only its two texts are reset.
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tif_channel_list, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.channel_name)).setText(this.channels.get(i).first);
        ((TextView) view.findViewById(R.id.channel_num)).setText(this.channels.get(i).second);
        return view;
    }

    public final boolean isEnabled(int i) {
        return false;
    }

}
