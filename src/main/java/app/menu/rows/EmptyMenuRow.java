/*
 * A channel rows menu that lists no items; refreshing does nothing and selectRow ignores any
 * position.
 */
package app.menu.rows;

import com.solrorio.tv.MainActivity;

import java.util.Collections;
import java.util.List;

/**
 * A menu row with no items.
 */
public final class EmptyMenuRow extends ChannelRowsMenu {
    public EmptyMenuRow(MainActivity activity, List programBundles) {
        super(activity, programBundles);
    }

    @Override
    public List<TvOptionItem> getMenuItems() {
        // The shared empty list is immutable, so callers cannot add items to it.
        return Collections.emptyList();
    }

    @Override
    public void refreshItems() {

    }

    @Override
    public void selectRow(int position) {

    }
}
