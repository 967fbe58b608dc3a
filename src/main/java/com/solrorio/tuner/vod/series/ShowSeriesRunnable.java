/*
 * Posted by FetchSeriesTask once SeriesActivity.vodList holds at least one series: on the UI
 * thread it removes the loading fragment and replaces the content with a MacPortalFragment,
 * swallowing any exception.
 */
package com.solrorio.tuner.vod.series;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.vod.series.MacPortalFragment;

public final class ShowSeriesRunnable implements Runnable {
    public final FetchSeriesTask task;

    public ShowSeriesRunnable(FetchSeriesTask fetchSeriesTask) {
        this.task = fetchSeriesTask;
    }

    @Override
    public final void run() {
        try {
            SeriesActivity activity = this.task.seriesActivity;
            SeriesActivity seriesActivity = this.task.seriesActivity;
            try {
                // Removal uses the platform fragment manager to match how the loading fragment was
                // added; the new fragment goes through the support manager.
                activity.getFragmentManager().beginTransaction().remove(seriesActivity.loadingFragment).commit();
                FragmentManager fragmentManager = seriesActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(android.R.id.content, new MacPortalFragment(), null);
                fragmentTransaction.commit();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
        }
    }
}
