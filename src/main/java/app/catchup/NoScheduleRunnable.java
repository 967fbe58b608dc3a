/*
 * Puts an error screen saying the channel has no catch-up schedule in place of the activity's
 * whole content view; the catch-up loader posts it to the UI thread when it finds no archived
 * programmes. The ErrorFragment is also stored in the static VerticalGridFragment.settings field.
 */
package app.catchup;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.solrorio.tuner.vod.catchup.VerticalGridFragment;
import com.solrorio.tv.R;

import app.playlist.ErrorFragment;

public final class NoScheduleRunnable
implements Runnable {
    public final VerticalGridFragment fragment;

    public NoScheduleRunnable(VerticalGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Exceptions, such as those from a detached fragment or a commit after state save, are
        // swallowed, and the current screen stays.
        try {
            VerticalGridFragment.settings = new ErrorFragment();
            VerticalGridFragment.settings.setMessage(this.fragment.getString(R.string.vod_error, "CUVGF0002", "Sorry but there is no catch up schedule for this channel"));
            VerticalGridFragment.settings.useAltPresenter = true;
            FragmentManager fragmentManager = this.fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(android.R.id.content, VerticalGridFragment.settings, null);
            fragmentTransaction.commit();
        }
        catch (Exception exception) {
        }
    }
}
