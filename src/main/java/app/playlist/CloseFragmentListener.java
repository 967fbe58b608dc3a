package app.playlist;

import android.view.View;

import androidx.fragment.app.a_2;
import androidx.fragment.app.h0;

/**
 * Click handler that takes the given fragment off screen and then pops the back stack.
 */
public final class CloseFragmentListener implements View.OnClickListener {
    public final MessageFragment fragment;

    public CloseFragmentListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final h0 fragmentManager = fragment.requireActivity().getSupportFragmentManager();
        final a_2 fragmentTransaction = new a_2(fragmentManager);
        fragmentTransaction.l(fragment);
        fragmentTransaction.h();
        fragment.requireActivity().getSupportFragmentManager().P();
    }
}
