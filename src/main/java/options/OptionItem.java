/*
 * Row with a checkable control, a title and an optional description. bind looks up the views by id
 * and applies the description. setChecked changes state and calls refreshState, which writes the
 * title and check state only while a view is bound. refresh runs the base enable step and then
 * that state sync.
 */
package options;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solrorio.tv.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OptionItem extends ListItem {
    @Nullable
    public CompoundButton checkView;
    public final String checkedText;
    public final String uncheckedText;
    public final String description;
    public boolean checked;
    @Nullable
    public TextView titleView;
    /**
     * Static cache read from resources on the first bind; 0 means not loaded yet.
     */
    public static int maxDescriptionLines;

    public abstract int getCheckableId();

    /**
     * Does nothing when the state is unchanged, which avoids a redundant refreshState.
     */
    public final void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            this.refreshState();
        }

    }

    @Override
    @SuppressLint("WrongConstant")
    public void bind(@NotNull View view) {

        // Sets view directly instead of calling super.bind, with the same effect.
        this.view = view;
        this.checkView = (CompoundButton) view.findViewById(this.getCheckableId());
        this.titleView = (TextView) view.findViewById(R.id.title);
        TextView descriptionView = (TextView) view.findViewById(R.id.description);
        String text = this.description;
        if (text != null) {
            if (maxDescriptionLines == 0) {
                maxDescriptionLines = view.getContext().getResources().getInteger(R.integer.option_item_description_max_lines);
            }
            descriptionView.setMaxLines(maxDescriptionLines);
            // 0 is View.VISIBLE and 8 is View.GONE, so a null description removes the view from
            // the layout.
            descriptionView.setVisibility(0);
            descriptionView.setText((CharSequence) text);
        } else {
            descriptionView.setVisibility(8);
        }
    }


    @Override
    public final void unbind() {
        // All three refs are cleared, so refreshState becomes a no-op until the next bind.
        this.view = (View) null;
        this.titleView = (TextView) null;
        this.checkView = (CompoundButton) null;
    }

    public final void refreshState() {
        if (this.view != null) {
            TextView title = this.titleView;
            // The constructor sets checkedText and uncheckedText to the same title, so the title
            // text does not change with state.
            String text = checked ? checkedText : uncheckedText;
            title.setText((CharSequence) text);
            this.checkView.setChecked(this.checked);
        }

    }

    @Override
    public void refresh() {
        super.refresh();
        this.refreshState();
    }

    /**
     * Both state texts are set to the title.
     */
    public OptionItem(String title, String description) {
        this.checkedText = title;
        this.uncheckedText = title;
        this.description = description;
    }
}
