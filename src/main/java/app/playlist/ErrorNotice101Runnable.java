/*
 * Shows the error screen for a failed login on a reused portal client, with code 101 and the bare
 * error code PortalFetchTask passes in. It runs on the UI thread and pops the loading step. It
 * then stores a new ErrorFragment in MacLoadingFragment's static slot and adds it over the content
 * view on the back stack.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class ErrorNotice101Runnable implements Runnable
{
    public final PortalFetchTask fragment;
    public final String arg;
    public ErrorNotice101Runnable(PortalFetchTask fragment, String arg)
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
            // arg is only the last colon-separated part of the APIERROR reply, without server
            // messages.
            PlaylistSetupFragment.MacLoadingFragment.errorFragment.setMessage(frg.owner.getString(R.string.macportal_error, "101", arg));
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
