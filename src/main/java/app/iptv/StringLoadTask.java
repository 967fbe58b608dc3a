/*
 * Wraps ChannelResolver.resolveStreamUrl for a context and name as a Callable; call returns its
 * value, or prints the stack trace and returns null when it throws.
 */
package app.iptv;

import android.content.Context;

import java.util.concurrent.Callable;

public final class StringLoadTask implements Callable {
    public final Context context;
    public final String name;

    @Override
    public final Object call() {
        Context context = this.context;
        String id = this.name;
        try {
            return ChannelResolver.resolveStreamUrl(context, id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public StringLoadTask(Context context, String name) {
        this.context = context;
        this.name = name;
    }
}
