/*
 * Handles the submit click of the rating dialog by reading the star value from the rate_bar inside
 * the dialog's view. Low ratings get a thank-you toast and an immediate close. Higher ratings ask
 * the Play review library for review info and pass the pending task to ReviewResultListener, along
 * with the activity, rating bar, dialog, finish flag and both store URLs. The dialog then stays
 * open until that chain of listeners finishes.
 */
package app.rating;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.solrorio.tv.R;

public final class RateClickListener implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final boolean finishOnDone;
    public final String marketUrl;
    public final String webUrl;
    public final View view;

    public RateClickListener(View view, FragmentActivity activity, AlertDialog dialog, String marketUrl, String webUrl) {
        this.view = view;
        this.activity = activity;
        this.dialog = dialog;
        this.finishOnDone = false;
        this.marketUrl = marketUrl;
        this.webUrl = webUrl;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AlertDialog dialog = this.dialog;
        boolean finishOnDone = this.finishOnDone;
        String marketUrl = this.marketUrl;
        String webUrl = this.webUrl;
        // The rating bar is looked up in the view given to the constructor, not in the clicked
        // view, so the click may come from any button in the dialog.
        RatingBar ratingBar = (RatingBar) this.view.findViewById(R.id.rate_bar);
        float rating = ratingBar.getRating();
        Activity activity = this.activity;
        // Ratings above 3 start the in-app review flow; others only get a thank-you.
        if (!(rating > 3.0f)) {
            Toast.makeText(activity, R.string.rate_us_thanks, 0).show();
            dialog.dismiss();
            if (finishOnDone) {
                activity.finish();
                return;
            }
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        // The review manager is built on the application context, with the activity used instead
        // when that context is null.
        Context context = applicationContext == null ? activity : applicationContext;
        ReviewManager reviewManager = ReviewManagerFactory.create(context);
        Task task = reviewManager.requestReviewFlow();
        ReviewResultListener reviewResultListener = new ReviewResultListener(reviewManager, activity, ratingBar, dialog, finishOnDone, marketUrl, webUrl);
        // Nothing is dismissed here; closing the dialog is left to the listener chain.
        task.addOnCompleteListener(reviewResultListener);
    }
}
