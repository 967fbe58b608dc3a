/*
 * Key interceptor for the settings grid that ignores key-down events and, when D-pad up is
 * released at the first row, moves focus to the search box.
 */
package app.settings.ui;

import android.view.KeyEvent;

import androidx.leanback.widget.BaseGridView;

import com.solrorio.tuner.tv.settings.OnScreenSettingsActivity;

public final class SettingsKeyListener implements BaseGridView.OnKeyInterceptListener {

    public final OnScreenSettingsActivity activity;

    @Override
    public final boolean onInterceptKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Action 0 is ACTION_DOWN, so presses always pass through and only later actions reach the
        // switch.
        if (event.getAction() == 0) {
            return false;
        }
        OnScreenSettingsActivity activity = this.activity;
        switch (keyCode) {
            // Key codes 19 to 23 are D-pad up, down, left, right and center.
            case 19:
                String tag = activity.tag;
                if (event.getAction() == 1) {
                    String innerTag = activity.tag;
                    boolean atTop = activity.gridView.getSelectedPosition() == 0;
                    String afterTag = activity.tag;
                    // A release with the first grid row selected moves focus to the search box;
                    // the up key is consumed in every branch.
                    if (atTop) {
                        activity.searchBox.requestFocus();
                    }
                    return true;
                }
                String outerTag = activity.tag;
                return true;
            case 20:
                String downTag = activity.tag;
                // On release, down, left and right break to the shared return false; their other
                // non-down actions are consumed.
                if (event.getAction() == 1) {
                    break;
                }
                String downRepeatTag = activity.tag;
                return true;
            case 21:
                String leftTag = activity.tag;
                if (event.getAction() == 1) {
                    break;
                }
                String leftRepeatTag = activity.tag;
                return true;
            case 22:
                String rightTag = activity.tag;
                if (event.getAction() == 1) {
                    break;
                }
                String rightRepeatTag = activity.tag;
                return true;
            // Center is never intercepted.
            case 23:
                break;
            default:
                return false;
        }

        // common fallthrough for cases 20,21,22,23
        String common = activity.tag;
        return false;

    }

    public SettingsKeyListener(OnScreenSettingsActivity activity) {
        this.activity = activity;
    }
}
