/*
 * Error path for a failed login check, with the same steps as the missing-categories screen but
 * code "101". The message is whatever LoadPlaylistTask left in errorMessage: the default text, the
 * validateLogin result, or null.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.solrorio.tv.R;

public final class ShowLoadErrorRunnable implements Runnable {
    private final LoadPlaylistTask task;

    public ShowLoadErrorRunnable(LoadPlaylistTask task2) {
        this.task = task2;
    }

    @Override
    public void run() {
        try {
            try {
                // The pop and the error screen have separate catches, so a failed pop still lets
                // the error be shown.
                this.task.fragment.requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                PlaylistSetupFragment3.ProgressFragment.errorFragment = new ErrorFragment();
                PlaylistSetupFragment3.ProgressFragment.errorFragment.setMessage(this.task.fragment.getString(R.string.xcplaylist_errorx, "101", this.task.fragment.errorMessage));
                FragmentManager fm = this.task.fragment.requireActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The new error fragment is kept in ProgressFragment's static field as well as
                // placed over the whole content area.
                ft.replace(android.R.id.content, PlaylistSetupFragment3.ProgressFragment.errorFragment, (String) null);
                ft.addToBackStack((String) null);
                ft.commit();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
        }
    }
}
