/*
 * Runs when the in-app review flow completes, whether or not it succeeded. It saves the current
 * star rating, shows a thank-you toast and closes the dialog, and it finishes the activity when
 * the flag is set.
 */
package app.rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.RatingBar;
import android.widget.Toast;

import com.solrorio.tv.R;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class RatingPrefsListener implements OnCompleteListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final boolean finishOnDone;
    public final RatingBar ratingBar;

    public RatingPrefsListener(Activity activity, RatingBar ratingBar, AlertDialog dialog, boolean finishOnDone) {
        this.activity = activity;
        this.ratingBar = ratingBar;
        this.dialog = dialog;
        this.finishOnDone = finishOnDone;
    }

    @Override // com.google.android.play.core.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        // The rating is read when the flow ends, so it reflects the bar's state at that moment.
        float rating = this.ratingBar.getRating();
        Activity activity = this.activity;
        // The preferences file is rate_us in private mode, and apply writes the RATE_US value
        // asynchronously.
        SharedPreferences.Editor edit = activity.getSharedPreferences("rate_us", 0).edit();
        edit.putFloat("RATE_US", rating);
        edit.apply();
        Toast.makeText(activity, R.string.rate_us_thanks, 0).show();
        this.dialog.dismiss();
        if (this.finishOnDone) {
            activity.finish();
        }
    }
}
