/*
 * Shows a full-screen message titled with the app name, with an OK button that closes it through
 * CloseFragmentListener; callers set the text with setMessage before showing it.
 */
package app.playlist;

import android.os.Bundle;

import com.solrorio.tv.R;

public class MessageFragment extends androidx.leanback.app.ErrorSupportFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.app_name));

    }

    @Override
    public void onStart() {
        super.onStart();

        // The background and the button are set in onStart, so they are applied again every time
        // the fragment starts.
        setDefaultBackground(true);
        setButtonText(getResources().getString(R.string.button_ok));

        setButtonClickListener(new CloseFragmentListener(this));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
