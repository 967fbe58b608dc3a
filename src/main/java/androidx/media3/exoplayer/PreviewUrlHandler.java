/*
 * Success callback that hands the resolved result, as a string, to PreviewPlayerSetup on the UI
 * thread. Only kind 3 acts, and target must then be a PreviewLoader, or the cast throws
 * ClassCastException.
 */
package androidx.media3.exoplayer;

import app.playlist.PreviewLoader;
import app.playlist.PreviewPlayerSetup;

import async.AsyncTask2;

/**
 * Project helper parked in this package: success handler of a background task (kind 3: the
 * stream URL a PreviewLoader resolved, handed to PreviewPlayerSetup on the UI thread). The
 * library lambdas R8 had merged into this class run from the real libraries.
 */
public final class PreviewUrlHandler implements AsyncTask2.SuccessHandler<Object> {
    public final int kind;
    public final Object target;

    public PreviewUrlHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSuccess(Object result) {
        // Any other kind ignores the result.
        if (this.kind == 3) {
            PreviewLoader loader = (PreviewLoader) this.target;
            // Nothing is posted when the fragment is no longer attached to an activity or the
            // result is null, so a result that arrives after leaving the screen is dropped.
            if (loader.fragment.getActivity() != null && result != null) {
                loader.fragment.getActivity().runOnUiThread(new PreviewPlayerSetup(loader, result.toString()));
            }
        }
    }
}
