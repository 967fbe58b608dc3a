/*
 * Checkbox option row. It supplies the checkbox layout and checkable id to OptionItem's bind,
 * then, when multiLine is set, top-aligns the checkbox and lets the description wrap without a
 * line limit. The only constructor passes an empty description, so OptionItem shows the
 * description view with empty text.
 */
package options;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.solrorio.tv.R;

import org.jetbrains.annotations.NotNull;

public abstract class CheckBoxOption extends OptionItem {
    public final boolean multiLine;

    @Override
    @LayoutRes
    public final int getLayoutId() {
        return R.layout.option_item_check_box;
    }

    @Override
    @IdRes
    public final int getCheckableId() {
        return R.id.check_box;
    }

    @Override
    public final void bind(@NotNull View view) {
        Resources res;
        super.bind(view);
        // The only constructor sets multiLine to false.
        if (this.multiLine) {
            CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.check_box);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
            res = view.getResources();
            // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL (48 | 1), which pins the checkbox to
            // the top of a tall row.
            layoutParams.gravity = 49;
            layoutParams.topMargin = res.getDimensionPixelOffset(R.dimen.option_item_check_box_margin_top);
            checkBox.setLayoutParams(layoutParams);
            TypedValue lineSpacingMultiplier = new TypedValue();
            view.getResources().getValue(R.dimen.option_item_check_box_line_spacing_multiplier, lineSpacingMultiplier, true);
            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            // Lifts the maxDescriptionLines cap that OptionItem.bind applied just before.
            descriptionView.setMaxLines(Integer.MAX_VALUE);
            // Adds no extra spacing and scales line height by the multiplier read from the dimen
            // resource.
            descriptionView.setLineSpacing(0.0F, lineSpacingMultiplier.getFloat());
        }
    }


    public CheckBoxOption(String title) {
        super(title, "");
        this.multiLine = false;
    }
}
