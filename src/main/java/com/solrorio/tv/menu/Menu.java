/*
 * Abstract menu contract: subclasses implement show, hide and update().
 */
package com.solrorio.tv.menu;

/** The Live TV options menu. */
public abstract class Menu {
    /** Opens the menu; the reason says what opened it. */
    public abstract void show(int reason);

    public abstract void hide();

    /** Refreshes the cards whose state changed. */
    public abstract void update();

    /** Refreshes the menu; with rebuild the cards are made again. */
    public void update(boolean rebuild) {
        // The flag is not looked at here; both values lead to update(), so a subclass must
        // override this for rebuild to differ.
        update();
    }
}
