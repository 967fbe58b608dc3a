/*
 * Routes a click by type: type 0 dispatches through the MenuPresenter's callbacks, and every other
 * type treats the target as a q_2 and updates it.
 */
package app.menu.rows;

import android.view.View;

import com.solrorio.tv.R;
import com.solrorio.tv.menu.MenuPresenter;
import com.google.android.material.datepicker.q_2;

public class DispatchClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public DispatchClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                ((MenuPresenter) target).callbacks.dispatch();
                break;
            default:
                q_2 mdcDatePicker = (q_2) target;
                mdcDatePicker.w.setEnabled(mdcDatePicker.m().R());
                mdcDatePicker.u.toggle();
                // n flips between 0 and 1, and the content description of u follows the new value:
                // an n of 1 selects the calendar-input toggle string, and 0 selects the text-input
                // one.
                mdcDatePicker.n = mdcDatePicker.n == 1 ? 0 : 1;
                String str = mdcDatePicker.u.getContext().getString(mdcDatePicker.n == 1 ?
                        R.string.mtrl_picker_toggle_to_calendar_input_mode :
                        R.string.mtrl_picker_toggle_to_text_input_mode);
                mdcDatePicker.u.setContentDescription(str);
                mdcDatePicker.q();
                break;
        }
    }
}
