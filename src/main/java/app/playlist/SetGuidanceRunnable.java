/*
 * Posted to the UI thread by LoadPlaylistTask to change the progress screen's description to the
 * download-and-analyse text. Any exception, such as a missing view, is ignored and leaves the old
 * text.
 */
package app.playlist;

import android.view.View;

import com.solrorio.tv.R;

public final class SetGuidanceRunnable implements Runnable {
    private final LoadPlaylistTask task;

    public SetGuidanceRunnable(LoadPlaylistTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            View view = this.task.fragment.getView();
            this.task.fragment.guidanceView = view.findViewById(R.id.guidance_description);
            this.task.fragment.guidanceView.setText(this.task.fragment.getString(R.string.download_and_analyse));
        } catch (Exception exception) {
        }
    }
}
