/*
 * Click listener that dismisses an ErrorFragment by removing it through its activity's support
 * fragment manager and then popping the back stack.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import android.view.View;

public final class FragmentShowListener implements View.OnClickListener {
	public final ErrorFragment fragment;

	public FragmentShowListener(ErrorFragment fragmentErrorDialog) {
		fragment = fragmentErrorDialog;
	}

	@Override
	public final void onClick(View v) {
		FragmentManager manager = fragment.requireActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.remove(fragment);
		transaction.commit();
		// popBackStack runs asynchronously. requireActivity throws IllegalStateException if the
		// fragment is no longer attached.
		fragment.requireActivity().getSupportFragmentManager().popBackStack();
	}
}
