/*
 * Lets the application object opt in to a start call; startIfAware calls start only when that
 * object implements this interface.
 */
package app.tv.playback;

import android.content.Context;

public interface Startable {
    void start();

    public static void startIfAware(Context context) {
        if (context.getApplicationContext() instanceof Startable)
            ((Startable) context.getApplicationContext()).start();
    }
}
