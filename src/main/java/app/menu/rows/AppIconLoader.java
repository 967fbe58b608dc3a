/*
 * Loads an app's icon on a background thread, caches it under the card's input id, and shows it on
 * the card only if the card still shows that input and is attached to a window. The id is captured
 * at construction, so a card rebound while loading is detected.
 */
package app.menu.rows;

import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.solrorio.tv.menu.AppLinkCardView;

/** An {@link AsyncTask primitive} to load an icon. */
public final class AppIconLoader extends AsyncTask<Void, Void, Drawable> {
    public final ApplicationInfo mInfo;
    public final AppLinkCardView mParent;
    public final String mInputId;

    /** Constructor. */
    public AppIconLoader(AppLinkCardView parent, ApplicationInfo info) {
        mParent = parent;
        mInfo = info;
        mInputId = parent.channel.getInputId();
    }

    @Override
    public Drawable doInBackground(Void... inputs) {
        return mParent.packageManager.getApplicationIcon(mInfo);
    }

    @Override
    public void onPostExecute(Drawable icon) {
        mParent.appInfoCache.icons.put(mInputId, icon);

        if (mInputId.equals(mParent.channel.getInputId()) && mParent.isAttachedToWindow()) {
            if (icon != null) {
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other drawables that share it.
                icon.mutate()
                    .setColorFilter(
                            mParent.iconColorFilter, PorterDuff.Mode.SRC_ATOP);
            }

            // setCompoundDrawablesRelative uses the bounds as given, so they must be set first.
            icon.setBounds(0, 0, mParent.iconWidth, mParent.iconHeight);
            mParent.appInfoView.setCompoundDrawablesRelative(icon, null, null, null);
        }
    }
}
