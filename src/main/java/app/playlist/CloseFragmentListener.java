/*
 * Click handler that closes a MessageFragment: it removes the fragment in a committed transaction
 * and then pops the activity's back stack.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import android.view.View;

public final class CloseFragmentListener implements View.OnClickListener {
    public final MessageFragment fragment;

    public CloseFragmentListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final FragmentManager fragmentManager = fragment.requireActivity().getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
        fragment.requireActivity().getSupportFragmentManager().popBackStack();
    }
}
