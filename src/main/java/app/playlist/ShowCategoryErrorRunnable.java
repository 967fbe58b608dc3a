/*
 * Posted by LoadPlaylistTask when the category list comes back null or empty. It pops the progress
 * screen, then replaces the activity's content with a new ErrorFragment showing code "199" and a
 * fixed message. Both steps have their own catch, so a failed pop still lets the error screen
 * appear.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.solrorio.tv.R;

public final class ShowCategoryErrorRunnable implements Runnable {
    private final LoadPlaylistTask task;

    public ShowCategoryErrorRunnable(LoadPlaylistTask task2) {
        this.task = task2;
    }

    @Override
    public void run() {
        try {
            try {
                this.task.fragment.requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                PlaylistSetupFragment3.ProgressFragment.errorFragment = new ErrorFragment();
                // The code and message are format arguments to the xcplaylist_errorx string
                // resource.
                PlaylistSetupFragment3.ProgressFragment.errorFragment.setMessage(this.task.fragment.getString(R.string.xcplaylist_errorx, "199", "Categories missing. Please try again"));
                FragmentManager fm = this.task.fragment.requireActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Replacing android.R.id.content swaps the whole content area, and adding to the
                // back stack lets Back undo it.
                ft.replace(android.R.id.content, PlaylistSetupFragment3.ProgressFragment.errorFragment, (String) null);
                ft.addToBackStack((String) null);
                ft.commit();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
        }
    }
}
