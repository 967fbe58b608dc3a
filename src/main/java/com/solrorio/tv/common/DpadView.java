/*
 * Builds a three-by-three grid with five buttons in a cross, each bound to its section number. A
 * tap is passed on to whichever of the two listeners are set. Both listeners get the same section
 * value, so the Live TV and multiview screens can listen at the same time.
 */
package com.solrorio.tv.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * On-screen direction pad for devices without a remote: five buttons laid out as a cross. A tap
 * reports its section: 0 down, 1 left, 2 up, 3 right, 4 center.
 */
public class DpadView extends GridLayout {

    /** Section taps, as the Live TV screen listens to them. */
    public interface DirectionListener {
        void onDirection(int direction);
    }

    /** Section taps, as the multiview screen listens to them. */
    public interface OnDpadKeyListener {
        void onDpadKey(int section);
    }

    public DirectionListener directionListener;
    public OnDpadKeyListener sectionListener;

    public DpadView(Context context) {
        this(context, null);
    }

    public DpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        setRowCount(3);
        // Rows and columns are zero-based: up sits at (0,1), left at (1,0), center at (1,1), right
        // at (1,2) and down at (2,1). The four corners stay empty.
        addSection(2, "\u25B2", 0, 1);
        addSection(1, "\u25C0", 1, 0);
        addSection(4, "OK", 1, 1);
        addSection(3, "\u25B6", 1, 2);
        addSection(0, "\u25BC", 2, 1);
    }

    private void addSection(final int section, String label, int row, int column) {
        Button button = new Button(getContext());
        button.setText(label);
        // Taking the buttons out of focus navigation leaves them reacting to touch clicks only.
        button.setFocusable(false);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // `section` is final, so each anonymous listener keeps the value passed to its own
                // `addSection` call, e.g. 3 for the right button.
                onSectionClicked(section);
            }
        });
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec(row), spec(column));
        params.setGravity(Gravity.CENTER);
        addView(button, params);
    }

    /**
     * The direction listener is called first, then the section listener. A listener that is null
     * is skipped.
     */
    public void onSectionClicked(int section) {
        if (directionListener != null) {
            directionListener.onDirection(section);
        }
        if (sectionListener != null) {
            sectionListener.onDpadKey(section);
        }
    }

    public void setDirectionListener(DirectionListener listener) {
        this.directionListener = listener;
    }

    public void setOnSectionClickedListener(OnDpadKeyListener listener) {
        this.sectionListener = listener;
    }
}
