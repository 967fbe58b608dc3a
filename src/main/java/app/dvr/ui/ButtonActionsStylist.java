/*
 * Switches leanback's guided-actions stylist to button layout when built with true, and otherwise
 * leaves its default layout.
 */
package app.dvr.ui;

import androidx.leanback.widget.GuidedActionsStylist;

/** Actions stylist of the DVR steps; the button column is laid out as buttons. */
public class ButtonActionsStylist extends GuidedActionsStylist {
    public ButtonActionsStylist(boolean buttonActions) {
        if (buttonActions) {
            setAsButtonActions();
        }
    }
}
