/*
 * Posted to the UI thread by MovieListLoader for each page it fetches, it writes "Loading Page N"
 * into LoadingFragment's static message view and ignores any failure.
 */
package com.solrorio.tuner.vod.movies;

public final class LoadingPageTextUpdater implements Runnable {
    public final MovieListLoader listLoader;
    public final int pageNumber;

    @Override
    public final void run() {
        try {
            MovieActivity.LoadingFragment.messageView.setText((CharSequence)("Loading Page " + this.pageNumber));
        } catch (Exception e) {
        }

    }

    public LoadingPageTextUpdater(MovieListLoader listLoader, int pageNumber) {
        this.listLoader = listLoader;
        this.pageNumber = pageNumber;
    }
}
