/*
 * A horizontal row whose children are shown or hidden together by updateControls. It also fetches
 * the app's RecordingManager when built and remembers whether the controls are shown.
 */
package com.solrorio.tv.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.iptv.sync.RecordingManager;
import app.tv.playback.AppComponents;

/** The play controls of the menu: shown while the tuned channel can be controlled. */
public class PlayControlsRowView extends LinearLayout {
    public static final int DEFAULT_STATE = 0;

    public boolean controlsShown;
    /** The DVR schedule, for the record and stop buttons. */
    public final RecordingManager recordingManager;

    public PlayControlsRowView(Context context) {
        this(context, null);
    }

    public PlayControlsRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        recordingManager = AppComponents.from(context).getRecordingManager();
    }

    /** Shows or hides the control buttons. */
    public void updateControls(boolean show) {
        controlsShown = show;
        for (int i = 0; i < getChildCount(); i++) {
            // INVISIBLE rather than GONE keeps hidden buttons' space, so the row's size does not
            // change.
            getChildAt(i).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
