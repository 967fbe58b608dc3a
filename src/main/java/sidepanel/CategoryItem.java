/*
 * A list row with a radio button; its checked flag is applied on each bind, and setChecked stores
 * the flag and redraws the row if it is bound.
 */
package sidepanel;

import android.view.View;
import android.widget.CompoundButton;

import com.solrorio.tv.R;

/** A row with a radio button; one of a list is checked. */
public class CategoryItem extends BaseRowItem {
    public boolean checked;

    public CategoryItem(String title) {
        super(title, null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.side_panel_category_item;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        CompoundButton button = view.findViewById(R.id.radio_button);
        button.setChecked(checked);
    }

    /**
     * Callers set checked on every row of the list, since this row does not uncheck the others.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        notifyUpdated();
    }
}
