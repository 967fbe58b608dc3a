package app.playlist;

import android.os.Bundle;

import com.solrorio.tv.R;

public class MessageFragment extends androidx.leanback.app.b0_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app name is set once, on create.
        p(getResources().getString(R.string.app_name));

    }

    @Override
    public void onStart() {
        super.onStart();

        // These settings are applied again on every start, not only the first.
        q = true;
        u();
        w();
        o = getResources().getString(R.string.button_ok);

        v();

        p = new CloseFragmentListener(this);

        v();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
