/*
 * Dialog for typing a channel number on eight PinNumberPicker digit wheels. Pickers are chained so
 * input moves left to right. The second wheel is a fixed, disabled "." separator, and the last
 * wheel's done listener builds the number, stores it in the static lastNumber and moves focus to
 * OK or Cancel. The lifecycle callbacks set the window animation at creation and the width at
 * start. Dismissal is reported to the playback quick settings activity through dismissListener.
 */
package options;

import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.ui.DialogClickHandler;
import app.ui.TunerClickHandler;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.tv.settings.PlaybackDismissListener;
import com.solrorio.tuner.tv.settings.PlaybackQuickSettingsActivity;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import net.firekesti.pinnumberpicker.PinNumberPicker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChannelNumberDialog extends DialogFragment {


    /**
     * Declares no methods; onDismiss casts it to PlaybackDismissListener, so that is the only
     * implementation the dismiss path accepts.
     */
    public interface DismissListener {
    }

    public ToastHelper prefs;


    /**
     * While null, dismissing the dialog notifies no one.
     */
    public DismissListener dismissListener = null;

    /**
     * Static, so it is shared by every dialog instance and survives between dialogs.
     * ChannelNumberDoneListener writes it only for a non-empty entry, so an empty entry keeps the
     * previous value.
     */
    public static String lastNumber = "";


    public String channelNumber = "0";
    public String pinValue;
    public String confirmation = "no";

    public ChannelInfo channel;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            // Any other DismissListener implementation would throw ClassCastException here.
            PlaybackQuickSettingsActivity activity = ((PlaybackDismissListener) this.dismissListener).activity;
            Context context = PlaybackQuickSettingsActivity.activityContext;
            activity.onChannelNumberDialogDismissed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built again on each onCreate from the hosting activity.
        this.prefs = new ToastHelper(getActivity());
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Set on the window attributes before the dialog is returned, so the style's animation
        // applies when it shows.
        attrs.windowAnimations = R.style.pin_dialog_animation;
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = (Dialog) this.getDialog();
        if (dialog != null) {
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the width comes from the dimen
            // resource and the height fits the content. It runs in onStart, when getDialog returns
            // the created dialog.
            dialog.getWindow().setLayout(this.getResources().getDimensionPixelSize(R.dimen.pin_dialog_width), -2);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chno_dialog, container, false);
        Context context = this.getActivity();
        // load the shared digit animations and alpha values once
        if (PinNumberPicker.focusedNumberEnterAnimator == null) {
            // One TypedValue is reused for both alpha reads; each getValue call overwrites it
            // before getFloat reads it.
            TypedValue value = new TypedValue();
            context.getResources().getValue(R.dimen.pin_alpha_for_focused_number, value, true);
            PinNumberPicker.focusedNumberAlpha = value.getFloat();
            context.getResources().getValue(R.dimen.pin_alpha_for_adjacent_number, value, true);
            PinNumberPicker.adjacentNumberAlpha = value.getFloat();
            PinNumberPicker.focusedNumberEnterAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_focused_number_enter);
            PinNumberPicker.focusedNumberExitAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_focused_number_exit);
            PinNumberPicker.adjacentNumberEnterAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_adjacent_number_enter);
            PinNumberPicker.adjacentNumberExitAnimator = AnimatorInflater.loadAnimator(context, R.animator.pin_adjacent_number_exit);
        }
        PinNumberPicker picker1 = (PinNumberPicker) view.findViewById(R.id.picker1);
        PinNumberPicker picker2 = (PinNumberPicker) view.findViewById(R.id.picker2);
        PinNumberPicker picker3 = (PinNumberPicker) view.findViewById(R.id.picker3);
        PinNumberPicker picker4 = (PinNumberPicker) view.findViewById(R.id.picker4);
        PinNumberPicker picker5 = (PinNumberPicker) view.findViewById(R.id.picker5);
        PinNumberPicker picker6 = (PinNumberPicker) view.findViewById(R.id.picker6);
        PinNumberPicker picker7 = (PinNumberPicker) view.findViewById(R.id.picker7);
        PinNumberPicker picker8 = (PinNumberPicker) view.findViewById(R.id.picker8);
        final TextView oktext = (TextView) view.findViewById(R.id.pinnumber_button_ok);
        final TextView canceltext = (TextView) view.findViewById(R.id.pinnumber_button_cancel);
        final TextView chnomsg = (TextView) view.findViewById(R.id.chnomsg);
        picker1.setArrowsEnabled(true);
        picker2.setArrowsEnabled(true);
        picker3.setArrowsEnabled(true);
        picker4.setArrowsEnabled(true);
        picker5.setArrowsEnabled(true);
        picker6.setArrowsEnabled(true);
        picker7.setArrowsEnabled(true);
        picker8.setArrowsEnabled(true);
        // Each digit wheel spans 0 to 9 plus a blank placeholder. The done listener reads a picker
        // value of -1 as no digit.
        picker1.setMaxValue(9);
        picker1.setAllowPlaceholder(true);
        picker1.setPlaceholderCharacter(" ");
        picker1.setNextNumberPicker(picker2);
        // With a max of 0, arrows off, being disabled and showing a "." placeholder, this wheel
        // acts only as the visual decimal separator. It is not passed to the done listener, which
        // adds the dot itself.
        picker2.setMaxValue(0);
        picker2.setArrowsEnabled(false);
        picker2.setAllowPlaceholder(true);
        picker2.setPlaceholderCharacter(".");
        picker2.setEnabled(false);
        picker2.setNextNumberPicker(picker3);
        picker3.setMaxValue(9);
        picker3.setAllowPlaceholder(true);
        picker3.setPlaceholderCharacter(" ");
        picker3.setNextNumberPicker(picker4);
        picker4.setMaxValue(9);
        picker4.setAllowPlaceholder(true);
        picker4.setPlaceholderCharacter(" ");
        picker4.setNextNumberPicker(picker5);
        picker5.setMaxValue(9);
        picker5.setAllowPlaceholder(true);
        picker5.setPlaceholderCharacter(" ");
        picker5.setNextNumberPicker(picker6);
        picker6.setMaxValue(9);
        picker6.setAllowPlaceholder(true);
        picker6.setPlaceholderCharacter(" ");
        picker6.setNextNumberPicker(picker7);
        picker7.setMaxValue(9);
        picker7.setAllowPlaceholder(true);
        picker7.setPlaceholderCharacter(" ");
        picker7.setNextNumberPicker(picker8);
        picker8.setMaxValue(9);
        picker8.setAllowPlaceholder(true);
        picker8.setPlaceholderCharacter(" ");
        // Only picker8, the end of the setNextNumberPicker chain, triggers the done listener. It
        // receives picker1 and picker3 to picker8, so its picker fields are shifted by one from
        // these names.
        picker8.setOnFinalNumberDoneListener((PinNumberPicker.OnFinalNumberDoneListener) (new ChannelNumberDoneListener(picker1, picker3, picker4, picker5, picker6, picker7, picker8, chnomsg, oktext, canceltext)));
        ((TextView) canceltext).setOnClickListener(new DialogClickHandler(this, 1));
        ((TextView) oktext).setOnClickListener(new TunerClickHandler(this, 1));
        // Cancel and OK are wired with click handlers tagged 1.
        return view;
    }
}
