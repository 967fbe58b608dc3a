/*
 * Runs on the UI thread at the start of a fetch. It replaces the loading step's guidance
 * description with the download-and-analyse text and keeps the found TextView on the fragment.
 */
package app.playlist;

import android.widget.TextView;

import com.solrorio.tv.R;

import app.playlist.PlaylistSetupFragment.MacLoadingFragment;

public final class UpdateGuidanceRunnable implements Runnable
{
    public final PortalFetchTask task;
    public UpdateGuidanceRunnable(PortalFetchTask task)
    {
        this.task = task;
    }

    @Override
    public void run() {
        final MacLoadingFragment cls = task.owner;
        cls.guidanceView = (TextView) cls.getView().findViewById(R.id.guidance_description);
        cls.guidanceView.setText(cls.getString(R.string.download_and_analyse));
    }
}
