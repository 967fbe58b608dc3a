/*
 * Runs on the UI thread when the portal reconnect in CatchUpBrowseFragment fails, replacing the
 * activity content with a fresh ErrorFragment that carries an authorization message. The new
 * fragment is stored in the browse fragment's static errorFragment field.
 */
package app.catchup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

// Shows an authorization error on top of the catch-up screen
public final class ShowErrorRunnable implements Runnable {
    public final CatchUpBrowseFragment fragment;

    public ShowErrorRunnable(CatchUpBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CatchUpBrowseFragment catchUpBrowseFragment = this.fragment;
        // Any exception while building or committing the transaction is swallowed, so a failure
        // leaves the current screen as it was.
        try {
            CatchUpBrowseFragment.errorFragment = new ErrorFragment();
            CatchUpBrowseFragment.errorFragment.setMessage(catchUpBrowseFragment.getString(R.string.vod_error, "MACSER12", "Authorization failed"));
            CatchUpBrowseFragment.errorFragment.useAltPresenter = true;
            FragmentManager transaction = catchUpBrowseFragment.getActivity().getSupportFragmentManager();
            FragmentTransaction fragTransaction = transaction.beginTransaction();
            // android.R.id.content is the activity's root content view, so the error covers the
            // whole screen.
            fragTransaction.replace(android.R.id.content, CatchUpBrowseFragment.errorFragment, null);
            fragTransaction.commit();
        } catch (Exception e) {
        }
    }
}
