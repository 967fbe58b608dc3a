/*
 * Closes the activity hosting the given ErrorFragment when the clicked view is tapped.
 */
package app.playlist;

import android.view.View;

public final class FinishClickListener implements View.OnClickListener {
    public final ErrorFragment fragment;

    public FinishClickListener(ErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.requireActivity().finish();
    }
}
