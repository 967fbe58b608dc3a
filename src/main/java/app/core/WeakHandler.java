/*
 * Handler that holds its target only through a weak reference and passes each message, together
 * with the live target, to the subclass.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    
    private final WeakReference<T> mRef;

    public WeakHandler(T reference) {
        mRef = new WeakReference<T>(reference);
    }

    public WeakHandler(Looper looper, T reference) {
        super(looper);
        mRef = new WeakReference<T>(reference);
    }

    public abstract void handleMessage(Message msg, T reference);

    @Override
    public final void handleMessage(Message msg) {
        // Once the target has been collected, messages are dropped silently, so queued messages
        // never keep it alive.
        final T reference = mRef.get();
        if (reference != null) {
            handleMessage(msg, reference);
        }
    }
}
