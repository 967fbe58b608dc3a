package app.playlist;

import androidx.fragment.app.h0;

import com.solrorio.tv.R;

/**
 * Posted on the UI thread when the first portal login returns APIERROR. arg carries the code plus
 * any server message and is shown under error number 100.
 */
public final class ErrorNotice100Runnable implements Runnable
{
    public final String arg;
    public final PortalFetchTask fragment;

    public ErrorNotice100Runnable(PortalFetchTask fragment, String arg)
    {
        this.fragment = fragment;
        this.arg = arg;

    }

    @Override
    public void run() {
        try {
            final PortalFetchTask frg = fragment;
            // Leaves the loading step, then shows a fresh ErrorFragment over android.R.id.content.
            // Any exception, such as a detached fragment, is only printed.
            frg.owner.requireActivity().getSupportFragmentManager().P();
            PlaylistSetupFragment.MacLoadingFragment.errorFragment = new ErrorFragment();
            PlaylistSetupFragment.MacLoadingFragment.errorFragment.setMessage(frg.owner.getString(R.string.macportal_error, "100", arg));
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
