package app.playlist;

/**
 * Runs fragment.notifyActionChanged(index) later. Any exception it throws is discarded without a
 * trace.
 */
public class DelayedWidgetCall implements Runnable {

    public final ContributeFragment fragment;
    public final int index;

    public DelayedWidgetCall(ContributeFragment fragment, final int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            fragment.notifyActionChanged(index);
        } catch (Exception e2) {
        }
    }
}
