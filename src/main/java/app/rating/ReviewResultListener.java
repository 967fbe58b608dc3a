/*
 * Receives the result of the request for review info. If the request fails, it opens the store
 * URL, falls back to the web URL, and then closes the dialog. If it succeeds, it launches the
 * in-app review flow and attaches RatingPrefsListener, which saves the rating and closes the
 * dialog once the flow ends. In both cases the activity is finished afterwards only when the flag
 * is set.
 */
package app.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class ReviewResultListener implements OnCompleteListener {
    public final ReviewManager reviewManager;
    public final Activity activity;
    public final AlertDialog dialog;
    public final boolean finishOnDone;
    public final String marketUrl;
    public final String webUrl;
    public final RatingBar ratingBar;

    public ReviewResultListener(ReviewManager reviewManager, Activity activity, RatingBar ratingBar, AlertDialog dialog, boolean finishOnDone, String marketUrl, String webUrl) {
        this.reviewManager = reviewManager;
        this.activity = activity;
        this.ratingBar = ratingBar;
        this.dialog = dialog;
        this.finishOnDone = finishOnDone;
        this.marketUrl = marketUrl;
        this.webUrl = webUrl;
    }

    @Override // com.google.android.play.core.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        Task reviewTask;
        String marketUrl = this.marketUrl;
        boolean isSuccessful = task.isSuccessful();
        Activity activity = this.activity;
        AlertDialog dialog = this.dialog;
        boolean finishOnDone = this.finishOnDone;
        if (!isSuccessful) {
            // No review info: open the store page, or the web page if no store app handles it.
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(marketUrl)));
            } catch (ActivityNotFoundException e) {
                // If no handler exists for the web URL either, the error is ignored, so the dialog
                // still closes even when neither page can be opened.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.webUrl)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
            dialog.dismiss();
            if (finishOnDone) {
                activity.finish();
                return;
            }
            return;
        }
        // On success the task result is the ReviewInfo that the launch call needs, and it is
        // passed straight through.
        ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
        ReviewManager reviewManager = this.reviewManager;
        // The review library starts its dialog, or completes the task at once with a null result
        // when it has none to show.
        reviewTask = reviewManager.launchReviewFlow(activity, reviewInfo);
        // Closing the dialog and the finish decision move to this listener, so on this path the
        // dialog stays open until the review flow completes.
        RatingPrefsListener ratingPrefsListener = new RatingPrefsListener(activity, this.ratingBar, dialog, finishOnDone);
        // Runs on the main thread.
        reviewTask.addOnCompleteListener(ratingPrefsListener);
    }
}
