/*
 * Holds a fragment, a list and an index, and on run appends the list element at that index to the
 * fragment's adapter, reading the list only then.
 */
package app.catchup;

import com.solrorio.tuner.vod.catchup.VerticalGridFragment;

import java.util.List;

/**
 * Adds one archived programme (item index of the list) to the catch-up grid on the UI thread.
 */
public final class AddItemRunnable implements Runnable {
    public final VerticalGridFragment fragment;
    public final List list;
    public final int index;

    public AddItemRunnable(VerticalGridFragment fragment, List list, int index) {
        this.fragment = fragment;
        this.list = list;
        this.index = index;
    }

    @Override
    public void run() {
        fragment.adapter.add(list.get(index));
    }
}
