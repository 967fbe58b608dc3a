package app.playlist;

import androidx.fragment.app.h0;

import com.solrorio.tv.R;

/**
 * Used when no portal response is available at all. The text is fixed and reuses error number 101.
 */
public final class ErrorNoticeGenericRunnable implements Runnable
{
    public final PortalFetchTask fragment;
    public ErrorNoticeGenericRunnable(PortalFetchTask fragment)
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
            PlaylistSetupFragment.MacLoadingFragment.errorFragment.setMessage(frg.owner.getString(R.string.macportal_error, "101", "Portal error. Please try again"));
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
