/*
 * Recycler adapter for a fixed array of quick-setting actions, each row showing an icon and a
 * label. The view type is the row layout resource itself, which onCreateViewHolder inflates
 * directly, and a click on the label runs that row's action.
 */
package app.settings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrorio.tuner.tv.settings.PlaybackQuickSettingsActivity;
import com.solrorio.tv.R;

import options.Action;

public abstract class PlaybackQuickSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Activity activity;

    public final Action[] items;

    @Override
    public final int getItemCount() {
        Action[] items = this.items;
        // A null array shows an empty list instead of failing.
        if (items == null) {
            return 0;
        }
        return items.length;
    }

    @Override
    public final int getItemViewType(int position) {
        int resId = R.layout.item_quick_setting;
        return resId;
    }

    @Override
    @SuppressLint("RecyclerView")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View rootView = holder.itemView;

        ImageView iconView = (ImageView) rootView.findViewById(R.id.item_icon);
        Action[] items = this.items;
        // Each action's code is used as a drawable resource id for its icon.
        int iconCode = items[position].code;
        Drawable iconDrawable = activity.getResources()
                .getDrawable(iconCode);
        iconView.setImageDrawable(iconDrawable);

        TextView labelView = (TextView) rootView.findViewById(R.id.item_label);
        String label = items[position].label;
        labelView.setText(label);

        // Only the label gets the click listener; the position is captured at bind time, so the
        // listener runs the action at that index.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                items[position].onAction();
            }
        };
        labelView.setOnClickListener(listener);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Activity activity = this.activity;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating with a null parent means the layout params on the XML root are not applied.
        View view = inflater.inflate(viewType, null, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public PlaybackQuickSettingsAdapter(Activity activity, Action[] items) {
        this.activity = activity;
        this.items = items;
    }
}
