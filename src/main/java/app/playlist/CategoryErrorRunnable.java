package app.playlist;

import androidx.fragment.app.h0;

import com.solrorio.tv.R;

/**
 * Used when the portal returns a null genre list, and shown under error number 102.
 */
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
            // Leaves the loading step and shows a fresh ErrorFragment. Any exception, such as a
            // detached fragment, is only printed.
            frg.owner.requireActivity().getSupportFragmentManager().P();
            PlaylistSetupFragment.MacLoadingFragment.errorFragment = new ErrorFragment();
            PlaylistSetupFragment.MacLoadingFragment.errorFragment.setMessage(frg.owner.getString(R.string.macportal_error, "102", "Categories. Please try again"));
            h0 fragmentManager = frg.owner.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
            transaction.e(android.R.id.content, PlaylistSetupFragment.MacLoadingFragment.errorFragment, null);
            transaction.c(null);
            transaction.h();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
