/*
 * Looks up an app label on a background thread and caches it by the input id captured at
 * construction. While the card still shows that input and is attached, it sets the card's own text
 * to the label formatted into the app-launcher string.
 */
package app.menu.rows;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import com.solrorio.tv.R;
import com.solrorio.tv.menu.AppLinkCardView;

/** A {@link AsyncTask primitive} to load the label of an app and set it as the card's name */
public final class AppLabelTextLoader extends AsyncTask<Void, Void, CharSequence> {
    public final ApplicationInfo mInfo;
    public final AppLinkCardView mParent;
    public final String mInputId;

    /** Constructor. */
    public AppLabelTextLoader(AppLinkCardView parent, ApplicationInfo info) {
        mParent = parent;
        mInfo = info;
        mInputId = parent.channel.getInputId();
    }

    @Override
    public CharSequence doInBackground(Void... inputs) {
        // A null ApplicationInfo yields a null label, which is cached and passed to the format
        // string as it is.
        return (mInfo != null) ? mParent.packageManager.getApplicationLabel(mInfo) : null;
    }

    @Override
    public void onPostExecute(CharSequence label) {
        mParent.appInfoCache.labels.put(mInputId, label);
        if (mInputId.equals(mParent.channel.getInputId()) && mParent.isAttachedToWindow()) {
            mParent.setText(mParent.getContext().getString(
                    R.string.channels_item_app_link_app_launcher, label));
        }
    }
}
