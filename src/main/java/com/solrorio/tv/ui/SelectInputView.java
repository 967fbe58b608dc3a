/*
 * Builds a vertical list of focusable text rows for picking a TV input. The first row is the
 * default Live TV entry, tagged null. Each later row is one entry of Preferences.inputs, tagged
 * with its TvInputInfo. Clicks tell the listener which row was chosen. onActivityResumed must run
 * to fill the list, and each call rebuilds it and moves the focus to the row of the current
 * passthrough channel's input.
 */
package com.solrorio.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tv.playback.AppComponents;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;

import java.util.ArrayList;

import tvinput.TvInputInfo;

/**
 * The input picker: the Live TV channels (the default input) first, then the other TV inputs the
 * framework reported. The input key moves the focus down the list, wrapping around.
 */
public class SelectInputView extends LinearLayout {

    public interface OnInputSelectedListener {
        void onInputSelected(TvInputInfo input);

        void onDefaultInputSelected();
    }

    /**
     * May be null; clicks are then ignored.
     */
    public OnInputSelectedListener listener;
    /** The passthrough channel being watched, whose input is focused first; null for Live TV. */
    public Channel currentChannel;
    /**
     * The rows in the order they were added, matching the child views; onKeyUp uses their indices
     * to step the focus.
     */
    public final ArrayList<View> rows = new ArrayList<>();
    public boolean resumed;

    public SelectInputView(Context context) {
        this(context, null);
    }

    public SelectInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setOnInputSelectedCallback(OnInputSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurrentChannel(Channel channel) {
        this.currentChannel = channel;
    }

    /** Rebuilds the list; the current input gets the focus. */
    public void onActivityResumed(boolean focus) {
        resumed = true;
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        removeAllViews();
        rows.clear();
        // The null tag marks the Live TV row, and clicks on it call onDefaultInputSelected.
        addRow(getContext().getString(R.string.select_input_live_tv), null);
        // Inputs come from a HashMap, so their order is the map's iteration order.
        for (TvInputInfo info : AppComponents.from(getContext()).getPreferences().inputs.values()) {
            addRow(info.getId(), info);
        }
        if (focus && !rows.isEmpty()) {
            View focused = rows.get(0);
            // Only a passthrough channel moves the focus off the Live TV row. If several rows
            // share the input id, the last one wins.
            if (currentChannel != null && currentChannel.isPassthrough()) {
                for (View row : rows) {
                    TvInputInfo info = (TvInputInfo) row.getTag();
                    if (info != null && info.getId().equals(currentChannel.getInputId())) {
                        focused = row;
                    }
                }
            }
            focused.requestFocus();
        }
    }

    public void onActivityPaused() {
        resumed = false;
    }

    private void addRow(String label, final TvInputInfo info) {
        TextView row = new TextView(getContext());
        row.setText(label);
        row.setTag(info);
        // Focusable so the D-pad and the input key can move between rows.
        row.setFocusable(true);
        row.setTextSize(20);
        row.setPadding(32, 16, 32, 16);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // The null tag picks which callback runs.
                if (info == null) {
                    listener.onDefaultInputSelected();
                } else {
                    listener.onInputSelected(info);
                }
            }
        });
        rows.add(row);
        addView(row);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_TV_INPUT) {
            if (rows.isEmpty()) {
                return true;
            }
            // indexOf gives -1 when the focus is not on a row, so (-1 + 1) % size picks the first
            // row. With 3 rows and focus on index 2, the next is (2 + 1) % 3 = 0, which wraps to
            // the top.
            int index = rows.indexOf(findFocus());
            rows.get((index + 1) % rows.size()).requestFocus();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
