/*
 * Deletes everything the given content Uri addresses, on AsyncTask's background thread, with no
 * selection. The count of deleted rows is thrown away.
 */
package app.recording;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public final class UriDeleteTask extends AsyncTask<Void, Void, Void> {
    public UriDeleteTask(Context ctx, Uri uri) {
        this.ctx = ctx;
        this.uri = uri;
    }

    public final Context ctx;
    public final Uri uri;

    @Override public Void doInBackground(Void... voids) {
        ContentResolver resolver = ctx.getContentResolver();

        resolver.delete(uri, null, null);

        return null;
    }
}
