/*
 * Live preview for a channel-number picker: each value change rewrites the label with the
 * localized New_channel_no text followed by the picked number.
 */
package app.settings.ui;

import android.widget.NumberPicker;
import android.widget.TextView;

import com.solrorio.tuner.tv.settings.OnScreenChNActivity;
import com.solrorio.tv.R;

public final class ChannelNumberChangeListener implements NumberPicker.OnValueChangeListener {

    public final OnScreenChNActivity activity;

    public final TextView valueView;

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        String message = activity.getString(R.string.New_channel_no);
        // Plain concatenation adds no separator, so picking 12 shows the resource text immediately
        // followed by 12.
        String buildResult = message + newValue;
        valueView.setText(buildResult);
    }

    public ChannelNumberChangeListener(OnScreenChNActivity activity, TextView valueView) {
        this.activity = activity;
        this.valueView = valueView;
    }
}
