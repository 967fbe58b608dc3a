/*
 * Runnable posted to the UI thread when the series category loader ends up with no categories. It
 * builds an ErrorFragment whose message is the second service-error string with code MACSER03,
 * stores it in the static CategoriesFragment.errorDialog, and swaps it into the host activity's
 * content container. Exceptions are swallowed.
 */
package app.vod.series;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.playlist.ErrorFragment;

import com.solrorio.tv.R;

public final class ServiceErrorFragmentTask implements Runnable {
    public final CategoriesFragment fragment;

    public ServiceErrorFragmentTask(CategoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // Shares the static errorDialog slot with the authorization task, so whichever runs
            // last is the one referenced.
            CategoriesFragment.errorDialog = new ErrorFragment();
            CategoriesFragment.errorDialog.setMessage(this.fragment.getString(R.string.vod_service_error2, "MACSER03"));
            CategoriesFragment.errorDialog.useAltPresenter = true;
            FragmentManager supportFragmentManager = this.fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, CategoriesFragment.errorDialog, null);
            // If the activity has saved its state or the fragment is detached, the exception
            // raised here is absorbed by the empty catch.
            transaction.commit();
        } catch (Exception e) {
        }
    }
}
