/*
 * Runnable that performs one of four deferred actions picked by kind, casting target to the type
 * that kind expects: 0 selects a side-panel holder's item, 1 refreshes a PlaybackHost, 2 starts a
 * visible MenuScreen's animator, and any other value calls updateState(1) on a
 * MainScreenController if an update is pending, then setMode(2). A target of the wrong type for
 * its kind throws ClassCastException when run.
 */
package app.settings.ui;

import java.util.ArrayList;

import playback.PlaybackHost;
import com.solrorio.tv.menu.MenuScreen;
import com.solrorio.tv.ui.MainScreenController;

import options.ListItem;

public final class DeferredCallback implements Runnable {

    public final int kind;

    public final Object target;

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ListItem item = ((SidePanelAdapter.SidePanelViewHolder) target).item;
                // The holder's item can be null here because onViewRecycled clears it if the view
                // is recycled during the post delay.
                if (item != null) {
                    item.onSelected();
                }
                return;
            case 1:
                PlaybackHost host = (PlaybackHost) target;
                int stateCode = PlaybackHost.stateCode;
                host.refresh();
                return;
            case 2:
                MenuScreen screen = (MenuScreen) target;
                ArrayList all = MenuScreen.menuItems;
                boolean visible = screen.isVisible();
                if (visible) {
                    screen.animator.start();
                }
                return;
            default:
                MainScreenController controller = (MainScreenController) target;
                boolean pending = controller.pendingUpdate;
                if (pending) {
                    int mode = 1;
                    controller.updateState(mode);
                }
                int idle = 2;
                controller.setMode(idle);
                return;
        }
    }

    public DeferredCallback(Object owner, int kind) {
        this.kind = kind;
        this.target = owner;
    }
}
