/*
 * Radio-button option row. It supplies the radio layout and id to OptionItem's bind and, when
 * multiLine is set, top-aligns the button and lets the description wrap freely. Selecting the row
 * checks it through setChecked.
 */
package options;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.solrorio.tv.R;

import org.jetbrains.annotations.NotNull;

public class RadioButtonOption extends OptionItem {
    public final boolean multiLine;

    @Override
    @LayoutRes
    public final int getLayoutId() {
        return R.layout.option_item_radio_button;
    }

    @Override
    @IdRes
    public final int getCheckableId() {
        return R.id.radio_button;
    }

    @Override
    @SuppressLint("WrongConstant")
    public final void bind(@NotNull View view) {
        super.bind(view);
        if (this.multiLine) {
            // Reuses the check-box dimen resources for margin and line spacing.
            CompoundButton radioButton = (CompoundButton) view.findViewById(R.id.radio_button);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) radioButton.getLayoutParams();
            // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL, which keeps the button at the top
            // beside wrapped text.
            layoutParams.gravity = 49;
            layoutParams.topMargin = view.getResources().getDimensionPixelOffset(R.dimen.option_item_check_box_margin_top);
            radioButton.setLayoutParams(layoutParams);
            TypedValue lineSpacingMultiplier = new TypedValue();
            view.getResources().getValue(R.dimen.option_item_check_box_line_spacing_multiplier, lineSpacingMultiplier, true);
            TextView descriptionView = (TextView) view.findViewById(R.id.description);
            // Overrides the maxDescriptionLines cap set by OptionItem.bind.
            descriptionView.setMaxLines(Integer.MAX_VALUE);
            descriptionView.setLineSpacing(0.0F, lineSpacingMultiplier.getFloat());
        }
    }

    @Override
    public void onSelected() {
        // Only ever checks this option; this method never sets it to false.
        this.setChecked(true);
    }


    /**
     * multiLine is fixed to false here and is final.
     */
    public RadioButtonOption(String title, String desc) {
        super(title, desc);
        this.multiLine = false;
    }
}
