/*
 * Runs when the last picker in the channel-number dialog finishes. It reads seven digit pickers,
 * joins them into a channel number with a dot after the first digit when that digit is set, and
 * shows the result in chnomsg. A non-empty number is stored in ChannelNumberDialog.lastNumber and
 * focus moves to OK; an empty one moves focus to Cancel.
 */
package options;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.activity.a0_2;

import net.firekesti.pinnumberpicker.PinNumberPicker;

public final class ChannelNumberDoneListener extends PinNumberPicker.OnFinalNumberDoneListener {
    public final PinNumberPicker picker1;
    public final PinNumberPicker picker2;
    public final PinNumberPicker picker3;
    public final PinNumberPicker picker4;
    public final PinNumberPicker picker5;
    public final PinNumberPicker picker6;
    public final PinNumberPicker picker7;
    public final TextView chnomsg;
    public final TextView oktext;
    public final TextView canceltext;

    @Override
    public final void onFinalNumberDone() {
        // A value of -1 is the placeholder (no digit) and becomes an empty string, so skipped
        // wheels add nothing.
        String digit1 = this.picker1.getValue() == -1 ? "" : Integer.toString(this.picker1.getValue());
        String digit2 = this.picker2.getValue() == -1 ? "" : Integer.toString(this.picker2.getValue());
        String digit3 = this.picker3.getValue() == -1 ? "" : Integer.toString(this.picker3.getValue());
        String digit4 = this.picker4.getValue() == -1 ? "" : Integer.toString(this.picker4.getValue());
        String digit5 = this.picker5.getValue() == -1 ? "" : Integer.toString(this.picker5.getValue());
        String digit6 = this.picker6.getValue() == -1 ? "" : Integer.toString(this.picker6.getValue());
        String digit7 = this.picker7.getValue() == -1 ? "" : Integer.toString(this.picker7.getValue());

        String chno = "";
        // The dot appears only when the first picker holds a digit. For example, a first digit of
        // 5 with the second wheel at 2 gives "5.2"; a blank first wheel gives no dot.
        if (this.picker1.getValue() > -1) {
            chno = ".";
        }
        // The pieces go in this order: digit1, the dot, digit2, digit3, then digit4 to digit7
        // appended.
        chno = androidx.concurrent.futures.StringBuilders.startWith("", digit1, chno, digit2, digit3)
                .append(digit4).append(digit5).append(digit6).append(digit7).toString();

        String message = a0_2.f("#: ", chno);
        this.chnomsg.setText(message);
        // chno is empty only when every picker is blank.
        if (!TextUtils.isEmpty(chno)) {
            ChannelNumberDialog.lastNumber = chno;
            this.oktext.requestFocus();
        } else {
            this.canceltext.requestFocus();
        }

    }

    /**
     * ChannelNumberDialog passes its picker1 and picker3 to picker8, so this class's picker2 is
     * the dialog's third wheel.
     */
    public ChannelNumberDoneListener(PinNumberPicker picker1, PinNumberPicker picker2, PinNumberPicker picker3, PinNumberPicker picker4, PinNumberPicker picker5, PinNumberPicker picker6, PinNumberPicker picker7, TextView chnomsg, TextView oktext, TextView canceltext) {
        this.picker1 = picker1;
        this.picker2 = picker2;
        this.picker3 = picker3;
        this.picker4 = picker4;
        this.picker5 = picker5;
        this.picker6 = picker6;
        this.picker7 = picker7;
        this.chnomsg = chnomsg;
        this.oktext = oktext;
        this.canceltext = canceltext;
    }
}
