/*
 * Error callback that only prints the stack trace of a non-null exception. target and kind are
 * stored but never read, so a failed load leaves no other trace.
 */
package androidx.media3.exoplayer;

import async.AsyncTask2;

/**
 * Project helper parked in this package: error handler of a background task (kind 3: a
 * PreviewLoader whose stream could not be resolved; the preview just does not start). The
 * library lambdas R8 had merged into this class run from the real libraries.
 */
public final class PreviewErrorHandler implements AsyncTask2.ErrorHandler {
    public final int kind;
    public final Object target;

    public PreviewErrorHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onError(Exception e) {
        if (e != null) e.printStackTrace();
    }
}
