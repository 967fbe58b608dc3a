/*
 * Offers one radio row per display mode that the activity's DisplayModeSupport accepts. A click
 * applies that mode and checks only the clicked row.
 */
package sidepanel;

import com.solrorio.tv.R;

import display.DisplayModeSupport;

import java.util.ArrayList;

/** Display modes: normal, full and zoom; modes the video does not need are left out. */
public final class DisplayModeFragment extends BaseSidePanelFragment {
    /**
     * Indexed by mode number: 0 normal, 1 full, 2 zoom.
     */
    public static final int[] MODE_NAMES = {
            R.string.display_mode_normal, R.string.display_mode_full, R.string.display_mode_zoom};

    @Override
    public String getTitle() {
        return getString(R.string.options_item_display_mode);
    }

    @Override
    public ArrayList buildItems() {
        ArrayList items = new ArrayList();
        final DisplayModeSupport support = getMainActivity().displayModeSupport;
        for (int mode = 0; mode < MODE_NAMES.length; mode++) {
            // Skipped modes leave gaps, so a row's list position need not equal its mode; each row
            // keeps its own itemMode.
            if (!support.isSupported(mode)) {
                continue;
            }
            final int itemMode = mode;
            CategoryItem item = new CategoryItem(getString(MODE_NAMES[mode])) {
                @Override
                public void onClick() {
                    getMainActivity().setDisplayMode(itemMode);
                    // Walks the fragment's current itemList, checking only this row; every row
                    // here is a CategoryItem, so the cast holds.
                    for (Object other : itemList) {
                        ((CategoryItem) other).setChecked(other == this);
                    }
                }
            };
            // The row of the mode currently in force starts checked.
            item.checked = support.mode == mode;
            items.add(item);
        }
        return items;
    }
}
