package picker;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.leanback.widget.picker.TimePicker;

import com.solrorio.tv.R;

import java.util.Calendar;

/** Actions stylist that also shows TimePickerActions, with a time picker as activator view. */
public class PickerActionsStylist extends GuidedActionsStylist {
    public static final int VIEW_TYPE_TIME_PICKER = 2;

    @Override
    public int getItemViewType(GuidedAction action) {
        return action instanceof TimePickerAction ? VIEW_TYPE_TIME_PICKER : super.getItemViewType(action);
    }

    @Override
    public int onProvideItemLayoutId(int viewType) {
        return viewType == VIEW_TYPE_TIME_PICKER ? R.layout.guidedactions_timepicker_item : super.onProvideItemLayoutId(viewType);
    }

    TimePicker timePicker(ViewHolder vh) {
        return vh.itemView.findViewById(androidx.leanback.R.id.guidedactions_activator_item);
    }

    @Override
    public void onBindActivatorView(ViewHolder vh, GuidedAction action) {
        if (!(action instanceof TimePickerAction)) {
            super.onBindActivatorView(vh, action);
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((TimePickerAction) action).getTime());
        TimePicker picker = timePicker(vh);
        picker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public boolean onUpdateActivatorView(ViewHolder vh, GuidedAction action) {
        if (!(action instanceof TimePickerAction)) {
            return super.onUpdateActivatorView(vh, action);
        }
        TimePickerAction timeAction = (TimePickerAction) action;
        TimePicker picker = timePicker(vh);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeAction.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
        calendar.set(Calendar.MINUTE, picker.getMinute());
        if (calendar.getTimeInMillis() == timeAction.getTime()) {
            return false;
        }
        timeAction.setTime(calendar.getTimeInMillis());
        return true;
    }
}
