/*
 * Text-row adapter used for both the tile menu and the channel-group list; each row shows one
 * string from the given list.
 */
package multiview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class MenuAdapter extends BaseAdapter
{
    public final Context context;
    public final ArrayList<String> items;

    public MenuAdapter(MultiviewActivity multiviewActivity, ArrayList arraylist)
    {
        context = multiviewActivity;
        items = arraylist;
    }

    public final int getCount()
    {
        return items.size();
    }

    /**
     * getItem returns null and getItemId 0; click listeners read labels from their own copy of the
     * list by position.
     */
    public final Object getItem(int i)
    {
        return null;
    }

    public final long getItemId(int i)
    {
        return 0L;
    }

    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        // A new row view is inflated on every call; the view passed in for reuse is replaced.
        view = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.multiview_item_menu, null);
        ((TextView)view.findViewById(R.id.ID_TXTVIEW_CHANNEL)).setText((CharSequence)items.get(i));
        return view;
    }
}
