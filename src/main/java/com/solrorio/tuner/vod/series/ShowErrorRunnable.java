/*
 * Posted by FetchSeriesTask when no series were found: on the UI thread it removes the loading
 * fragment and replaces the content with an ErrorFragment carrying code MACSER22 and the series
 * label. Any exception is swallowed, leaving the screen as it was.
 */
package com.solrorio.tuner.vod.series;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.solrorio.tv.R;

import app.playlist.ErrorFragment;

public final class ShowErrorRunnable implements Runnable {
    public final FetchSeriesTask task;

    public ShowErrorRunnable(FetchSeriesTask fetchSeriesTask) {
        this.task = fetchSeriesTask;
    }

    @Override
    public final void run() {
        try {
            SeriesActivity activity = this.task.seriesActivity;
            SeriesActivity seriesActivity = this.task.seriesActivity;
            try {
                // The loading fragment is removed through the platform manager because it was
                // added there; the error fragment goes into the support manager.
                activity.getFragmentManager().beginTransaction().remove(seriesActivity.loadingFragment).commit();
                ErrorFragment error = new ErrorFragment();
                error.setMessage(seriesActivity.getString(R.string.vod_provider_error2, "MACSER22", seriesActivity.getString(R.string.vod_wiz_series)));
                error.useAltPresenter = true;
                FragmentManager fragmentManager = seriesActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(android.R.id.content, error, null);
                fragmentTransaction.commit();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
        }
    }
}
