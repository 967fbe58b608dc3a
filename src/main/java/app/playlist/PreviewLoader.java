/*
 * Posted on the detail step's handler 100 ms after a channel row gains focus. It starts
 * DispatchCallable in the background, attaches success and error handlers to the returned task,
 * and then drops any queued copy of itself, so one settled focus gives one lookup. Exceptions are
 * logged.
 */
package app.playlist;

import async.AsyncTask2;

// Resolves the focused channel in the background and starts its preview.
public final class PreviewLoader implements Runnable {
    public final GenreSetupFragment2.GenreDetailFragment fragment;

    public PreviewLoader(GenreSetupFragment2.GenreDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            int defaults = GenreSetupFragment2.GenreDetailFragment.defaultValue;
            AsyncTask2 task = AsyncTask2.runAsync(new DispatchCallable(this, 0));
            task.successHandler = new androidx.media3.exoplayer.PreviewUrlHandler(this, 3);
            task.errorHandler = new androidx.media3.exoplayer.PreviewErrorHandler(this, 3);
            GenreSetupFragment2.GenreDetailFragment owner = this.fragment;
            owner.handler.removeCallbacks(owner.previewRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
