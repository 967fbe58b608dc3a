/*
 * Shows the error screen for a failed first portal login, with code 100 and the detail text
 * PortalFetchTask passes in. It runs on the UI thread and pops the loading step. It then stores a
 * new ErrorFragment in MacLoadingFragment's static slot and swaps it into the content view. The
 * transaction goes on the back stack so Back leaves it.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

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
            frg.owner.requireActivity().getSupportFragmentManager().popBackStack();
            PlaylistSetupFragment.MacLoadingFragment.errorFragment = new ErrorFragment();
            // arg holds the error code taken from the login reply, followed by any server and
            // block messages.
            PlaylistSetupFragment.MacLoadingFragment.errorFragment.setMessage(frg.owner.getString(R.string.macportal_error, "100", arg));
            FragmentManager fragmentManager = frg.owner.requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, PlaylistSetupFragment.MacLoadingFragment.errorFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();

        } catch (Exception e) {
            // Failures are printed and the error screen is not shown.
            e.printStackTrace();
        }
    }
}
