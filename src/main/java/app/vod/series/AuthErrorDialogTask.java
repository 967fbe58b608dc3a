/*
 * Runnable that puts an ErrorFragment reporting an authorization failure, with code MACSER15, into
 * the activity's root content container. Any exception thrown while building or committing the
 * fragment is swallowed, which leaves the screen unchanged.
 */
package app.vod.series;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.playlist.ErrorFragment;

import com.solrorio.tuner.vod.series.SeriesDetailsActivity;
import com.solrorio.tv.R;

public final class AuthErrorDialogTask implements Runnable {
    public final SeriesDetailsActivity activity;

    public AuthErrorDialogTask(SeriesDetailsActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            new ErrorFragment();
            ErrorFragment errorDialog = new ErrorFragment();
            errorDialog.setMessage(this.activity.getString(R.string.vod_error, "MACSER15", "Authorization failed"));
            errorDialog.useAltPresenter = true;
            FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // replace() removes whatever fragment currently occupies android.R.id.content and adds
            // the error fragment with no tag.
            transaction.replace(android.R.id.content, errorDialog, null);
            // commit() after the activity has saved its state throws IllegalStateException, which
            // the empty catch absorbs.
            transaction.commit();
        } catch (Exception e) {
        }
    }
}
