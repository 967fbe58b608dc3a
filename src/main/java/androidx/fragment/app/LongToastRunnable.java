/*
 * Shows a long toast when run. It must run on a thread with a Looper, normally the UI thread.
 * context must be a Context. message is turned into text with String.valueOf, so null shows
 * "null". kind is not read.
 */
package androidx.fragment.app;

import android.content.Context;
import android.widget.Toast;

/**
 * Project helper parked in this package: a UI-thread runnable that shows message as a long toast
 * (kind 3, used by the backup screen).
 */
public final class LongToastRunnable implements Runnable {
    public final int kind;
    public final Object context;
    public final Object message;

    public LongToastRunnable(int kind, Object context, Object message) {
        this.kind = kind;
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText((Context) context, String.valueOf(message), Toast.LENGTH_LONG).show();
    }
}
