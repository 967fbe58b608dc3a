// Stand-in for the PIN number picker widget library (not on Maven Central): one digit slot of a
// number entry. It shows its digit (or a placeholder when empty), DPAD up/down step the digit,
// a digit key sets it, and OK or a digit moves focus to the next picker of the chain; the last
// picker of the chain reports that the number is done.
package net.firekesti.pinnumberpicker;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

public class PinNumberPicker extends TextView {

    /** Called when the last picker of a chain is confirmed. */
    public abstract static class OnFinalNumberDoneListener {
        public abstract void onFinalNumberDone();
    }

    /** Digit animations and alpha values shared by all pickers; the dialog loads them once. */
    public static Animator focusedNumberEnterAnimator;
    public static Animator focusedNumberExitAnimator;
    public static Animator adjacentNumberEnterAnimator;
    public static Animator adjacentNumberExitAnimator;
    public static float focusedNumberAlpha;
    public static float adjacentNumberAlpha;

    private int maxValue = 9;
    private int value = -1;
    private boolean arrowsEnabled = true;
    private boolean allowPlaceholder;
    private String placeholder = " ";
    private PinNumberPicker nextNumberPicker;
    private OnFinalNumberDoneListener onFinalNumberDoneListener;

    public PinNumberPicker(Context context) {
        this(context, null);
    }

    public PinNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setGravity(Gravity.CENTER);
        value = 0;
        refresh();
    }

    /** Digits run from 0 to max. */
    public void setMaxValue(int max) {
        maxValue = max;
        if (value > max) {
            value = max;
        }
        refresh();
    }

    public void setArrowsEnabled(boolean enabled) {
        arrowsEnabled = enabled;
    }

    /** With a placeholder allowed, the picker starts empty (value -1) and can be stepped back to empty. */
    public void setAllowPlaceholder(boolean allow) {
        allowPlaceholder = allow;
        if (allow) {
            value = -1;
        } else if (value < 0) {
            value = 0;
        }
        refresh();
    }

    public void setPlaceholderCharacter(String character) {
        placeholder = character;
        refresh();
    }

    public void setNextNumberPicker(PinNumberPicker next) {
        nextNumberPicker = next;
    }

    public void setOnFinalNumberDoneListener(OnFinalNumberDoneListener listener) {
        onFinalNumberDoneListener = listener;
    }

    /** The digit, or -1 while the slot is empty. */
    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        int min = allowPlaceholder ? -1 : 0;
        value = Math.max(min, Math.min(maxValue, newValue));
        refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int min = allowPlaceholder ? -1 : 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && arrowsEnabled && isEnabled()) {
            setValue(value >= maxValue ? min : value + 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && arrowsEnabled && isEnabled()) {
            setValue(value <= min ? maxValue : value - 1);
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && isEnabled()) {
            int digit = keyCode - KeyEvent.KEYCODE_0;
            if (digit <= maxValue) {
                setValue(digit);
                moveToNext();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            moveToNext();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Focus goes to the next enabled picker of the chain; past the last one, the number is done. */
    private void moveToNext() {
        PinNumberPicker next = nextNumberPicker;
        while (next != null && !next.isEnabled()) {
            next = next.nextNumberPicker;
        }
        if (next != null) {
            next.requestFocus();
            return;
        }
        PinNumberPicker last = this;
        while (last.nextNumberPicker != null) {
            last = last.nextNumberPicker;
        }
        if (last.onFinalNumberDoneListener != null) {
            last.onFinalNumberDoneListener.onFinalNumberDone();
        }
    }

    private void refresh() {
        setText(value < 0 ? placeholder : Integer.toString(value));
    }
}
