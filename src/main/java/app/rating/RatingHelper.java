/*
 * Builds the rating dialog from a layout and shows it only while no rating key is stored. Both
 * button listeners get the same dialog instance, so stopping further prompts depends only on
 * RatingPrefsListener writing the key.
 */
package app.rating;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.solrorio.tv.R;

/**
 * Shows the "rate us" dialog until the user has given a rating. The rating is stored by
 * RatingPrefsListener under "RATE_US" in the "rate_us" preferences; the buttons are handled by
 * RateClickListener (rate) and DismissOnClickListener (later).
 */
public final class RatingHelper {

    private RatingHelper() {
    }

    public static void showIfNeeded(FragmentActivity activity) {
        // Nothing is shown for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("rate_us", 0);
        // Only the key's presence is checked, so any stored value keeps the dialog away for good.
        if (prefs.contains("RATE_US")) {
            return;
        }
        String packageName = activity.getPackageName();
        // Both store addresses go to RateClickListener: the market form targets an installed store
        // app, and the https form opens in a browser.
        String marketUrl = "market://details?id=" + packageName;
        String webUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        View view = LayoutInflater.from(activity).inflate(R.layout.rate_us_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(R.string.rate_us_title)
                .setView(view)
                .create();
        // The listeners are attached before show(), and both receive the dialog object that has
        // been created but not yet shown.
        view.findViewById(R.id.rate_us_submit).setOnClickListener(
                new RateClickListener(view, activity, dialog, marketUrl, webUrl));
        view.findViewById(R.id.rate_us_later).setOnClickListener(
                new DismissOnClickListener(dialog, activity));
        dialog.show();
    }
}
