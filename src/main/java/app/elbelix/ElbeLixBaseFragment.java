package app.elbelix;

import android.os.Bundle;

import androidx.leanback.app.e0_2;

import com.solrorio.tv.R;

/**
 * G returns ElbeLixTheme for every wizard step, and subclasses cannot override it.
 */
public abstract class ElbeLixBaseFragment extends e0_2 {
    @Override
    public final int G() {
        return R.style.ElbeLixTheme;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
