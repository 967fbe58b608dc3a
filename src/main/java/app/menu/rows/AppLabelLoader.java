/*
 * Looks up an app label on a background thread and caches it by the input id captured at
 * construction. It sets the label as the card's app info text only while the card still shows that
 * input and is attached to a window.
 */
package app.menu.rows;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import com.solrorio.tv.menu.AppLinkCardView;

/** A {@link AsyncTask primitive} to load the label of an app. */
public final class AppLabelLoader extends AsyncTask<Void, Void, CharSequence> {
    public final ApplicationInfo mInfo;
    public final AppLinkCardView mParent;
    public final String mInputId;

    /** Constructor. */
    public AppLabelLoader(AppLinkCardView parent, ApplicationInfo info) {
        mParent = parent;
        mInfo = info;
        mInputId = parent.channel.getInputId();
    }

    @Override
    public CharSequence doInBackground(Void... inputs) {
        // A null ApplicationInfo yields a null label, which is still cached and shown.
        return (mInfo != null) ? mParent.packageManager.getApplicationLabel(mInfo) : null;
    }

    @Override
    public void onPostExecute(CharSequence label) {
        mParent.appInfoCache.labels.put(mInputId, label);

        if (mInputId.equals(mParent.channel.getInputId()) && mParent.isAttachedToWindow()) {
            mParent.appInfoView.setText(label);
        }
    }
}
