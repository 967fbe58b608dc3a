/*
 * Runnable posted to the UI thread when the series category loader fails to reconnect. It builds
 * an ErrorFragment with the authorization-failure message and code MACSER12, stores it in the
 * static CategoriesFragment.errorDialog, and swaps it into the host activity's content container.
 * Exceptions are swallowed.
 */
package app.vod.series;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

public final class AuthErrorFragmentTask implements Runnable {
    public final CategoriesFragment fragment;

    public AuthErrorFragmentTask(CategoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // The static field is overwritten on every run, so it holds only the most recently
            // shown error dialog.
            CategoriesFragment.errorDialog = new ErrorFragment();
            CategoriesFragment.errorDialog.setMessage(this.fragment.getString(R.string.vod_error, "MACSER12", "Authorization failed"));
            CategoriesFragment.errorDialog.useAltPresenter = true;
            // getActivity() returns null once the fragment is detached; the resulting
            // NullPointerException ends up in the empty catch.
            FragmentManager supportFragmentManager = this.fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, CategoriesFragment.errorDialog, null);
            transaction.commit();
        } catch (Exception e) {
        }
    }
}
