package picker;

import android.content.Context;

import androidx.leanback.widget.GuidedAction;

/**
 * A guided action that picks a time of day (hours and minutes) in place, the way
 * GuidedDatePickerAction picks a date; PickerActionsStylist shows it with a time picker.
 */
public class TimePickerAction extends GuidedAction {
    /** The chosen time in milliseconds; its hour and minute are what the picker edits. */
    public long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public static final class Builder extends GuidedAction.BuilderBase<Builder> {
        public long time = System.currentTimeMillis();

        public Builder(Context context) {
            super(context);
            hasEditableActivatorView(true);
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public TimePickerAction build() {
            TimePickerAction action = new TimePickerAction();
            applyValues(action);
            action.time = time;
            return action;
        }
    }
}
