/*
 * Replaces the loading step with an error screen when the genre list could not be fetched.
 * PortalFetchTask posts it to the UI thread. It pops the top back-stack entry, puts a fresh
 * ErrorFragment into MacLoadingFragment's static slot with error code 102, and shows it over the
 * content view. The transaction is kept on the back stack.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class CategoryErrorRunnable implements Runnable
{
    public final PortalFetchTask fragment;
    public CategoryErrorRunnable(PortalFetchTask fragment)
    {
        this.fragment = fragment;

    }

    @Override
    public void run() {
        try {
            final PortalFetchTask frg = fragment;
            frg.owner.requireActivity().getSupportFragmentManager().popBackStack();
            PlaylistSetupFragment.MacLoadingFragment.errorFragment = new ErrorFragment();
            // The second format argument is a fixed hint, unlike the other error screens, which
            // pass text from the portal.
            PlaylistSetupFragment.MacLoadingFragment.errorFragment.setMessage(frg.owner.getString(R.string.macportal_error, "102", "Categories. Please try again"));
            FragmentManager fragmentManager = frg.owner.requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, PlaylistSetupFragment.MacLoadingFragment.errorFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();

        } catch (Exception e) {
            // Any failure, such as requireActivity throwing for a detached fragment, is only
            // printed, and no error screen appears.
            e.printStackTrace();
        }
    }
}
