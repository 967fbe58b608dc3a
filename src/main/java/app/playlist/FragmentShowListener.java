package app.playlist;

import android.view.View;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;

public final class FragmentShowListener implements View.OnClickListener {
	public final ErrorFragment fragment;

	public FragmentShowListener(ErrorFragment fragmentErrorDialog) {
		fragment = fragmentErrorDialog;
	}

	@Override
	public final void onClick(View v) {
		// requireActivity throws once the fragment is detached, so a click arriving after detach
		// fails here instead of doing nothing.
		FragmentManager manager = fragment.requireActivity().getSupportFragmentManager();
		BackStackRecord transaction = new BackStackRecord(manager);
		transaction.l(fragment);
		transaction.h();
		fragment.requireActivity().getSupportFragmentManager().P();
	}
}
