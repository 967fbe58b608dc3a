package app.playlist;

/**
 * Calls notifyActionChanged with stepId. Any exception is swallowed, so a failure leaves no trace.
 */
public final class RefreshStepTask implements Runnable {
    public final PremiumFragment owner;
    public final int stepId;

    public RefreshStepTask(PremiumFragment owner, int stepId) {
        this.owner = owner;
        this.stepId = stepId;
    }

    @Override
    public void run() {
        try {
            owner.notifyActionChanged(stepId);
        } catch (Exception ignored) {
        }
    }
}
