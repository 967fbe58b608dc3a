package app.playlist;

/**
 * Passes the stored row to owner.notifyActionChanged. Any exception it throws is silently
 * dropped.
 */
public final class SelectItemRunnable implements Runnable {
    public final ContributeFragment owner;
    public final int selectedRow;

    public SelectItemRunnable(ContributeFragment owner, int selectedRow) {
        this.owner = owner;
        this.selectedRow = selectedRow;
    }

    @Override
    public void run() {
        try {
            owner.notifyActionChanged(selectedRow);
        } catch (Exception e) {
        }
    }
}
