/*
 * Posted by FetchSeriesTask to the UI thread to show which page is loading.
 */
package com.solrorio.tuner.vod.series;

public final class PageLoadingRunnable implements Runnable {
    public final FetchSeriesTask task;
    public final int page;

    public PageLoadingRunnable(FetchSeriesTask fetchSeriesTask, int i) {
        this.task = fetchSeriesTask;
        this.page = i;
    }

    @Override
    public final void run() {
        try {
            SeriesActivity.LoadingFragment fragment = this.task.seriesActivity.loadingFragment;
            String text = "Loading Page " + this.page;
            // Writes through the static messageView; if that is null the exception is swallowed
            // and the text stays as it was.
            SeriesActivity.LoadingFragment.messageView.setText(text);
        } catch (Exception e) {
        }
    }
}
