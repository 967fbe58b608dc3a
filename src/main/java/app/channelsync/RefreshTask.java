/*
 * AsyncTask whose background step wraps itself in a ProviderRefreshRunnable and hands it to
 * ImageDownloader.execute; that runnable syncs recordings with this task's context.
 */
package app.channelsync;

import android.content.Context;
import android.os.AsyncTask;

import app.tvinput.ImageDownloader;

public final class RefreshTask extends AsyncTask<Void, Void, Void>
{
    public static final int defaultMode;
    public final Context context;

    public RefreshTask(Context context)
    {
        this.context = context;
    }

    @Override
    public final Void doInBackground(Void...voids)
    {       
        ImageDownloader.execute(new ProviderRefreshRunnable(this));
         return null;
    }
    static {
        defaultMode = 0;
    }
}
