package app.playlist;

/**
 * Passes the stored row to owner.notifyActionChanged. Any exception it throws is silently
 * dropped.
 */
public final class UpdateItemRunnable implements Runnable {
    public final ContributeFragment owner;
    public final int selectedRow;

    public UpdateItemRunnable(ContributeFragment owner, int selectedRow) {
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
