/*
 * A generic AsyncTask whose background step returns null, so a subclass that does not override
 * doInBackground gets null in onPostExecute.
 */
package task;

import android.os.AsyncTask;

/**
 * Base of the app's small background jobs: an AsyncTask whose work step does nothing unless a
 * subclass overrides it, so a job that only carries data (such as a start position) can still be
 * queued.
 */
public class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @Override
    protected Result doInBackground(Params... params) {
        return null;
    }
}
