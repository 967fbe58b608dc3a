package app.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import review.ReviewManager;
import review.ReviewResultReceiver;

import tasks.Executor;
import tasks.OnCompleteCallback;
import tasks.OnCompleteListener;
import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

/**
 * This is the second step of the rating flow. It opens store links when no review info arrived,
 * otherwise it launches the review dialog.
 */
public final class ReviewResultListener implements OnCompleteCallback {
    public final ReviewManager reviewManager;
    public final Activity activity;
    public final androidx.appcompat.app.b_2 dialog;
    public final boolean finishOnDone;
    public final String marketUrl;
    public final String webUrl;
    public final RatingBar ratingBar;

    public ReviewResultListener(ReviewManager reviewManager, Activity activity, RatingBar ratingBar, androidx.appcompat.app.b_2 dialog, boolean finishOnDone, String marketUrl, String webUrl) {
        this.reviewManager = reviewManager;
        this.activity = activity;
        this.ratingBar = ratingBar;
        this.dialog = dialog;
        this.finishOnDone = finishOnDone;
        this.marketUrl = marketUrl;
        this.webUrl = webUrl;
    }

    @Override // tasks.OnCompleteCallback
    public final void onComplete(Task task) {
        Task reviewTask;
        String marketUrl = this.marketUrl;
        boolean isSuccessful = task.isSuccessful();
        Activity activity = this.activity;
        androidx.appcompat.app.b_2 dialog = this.dialog;
        boolean finishOnDone = this.finishOnDone;
        if (!isSuccessful) {
            // No review info: open the store page, or the web page if no store app handles it.
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(marketUrl)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.webUrl)));
            }
            dialog.dismiss();
            if (finishOnDone) {
                activity.finish();
                return;
            }
            return;
        }
        // Only a successful task reaches this point, so getResult holds the ReviewInfo.
        ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
        ReviewManager reviewManager = this.reviewManager;
        // When b() is true no dialog is started, and a task already completed with a null result
        // takes its place.
        if (reviewInfo.b()) {
            reviewTask = new Task();
            synchronized (reviewTask.lock) {
                if (reviewTask.complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                reviewTask.complete = true;
                reviewTask.result = null;
            }
            reviewTask.dispatcher.flush(reviewTask);
        } else {
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.a());
            // Passes the decor view's system UI visibility along with the confirmation intent.
            intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
            // The receiver gets the manager's main handler and this task's completion source.
            intent.putExtra("result_receiver", new ReviewResultReceiver(reviewManager.mainHandler, taskCompletionSource));
            activity.startActivity(intent);
            reviewTask = taskCompletionSource.task;
        }
        // This listener runs whichever branch was taken and ignores the task outcome, so the
        // rating is stored even without a review. The failure branch above stores nothing.
        RatingPrefsListener ratingPrefsListener = new RatingPrefsListener(activity, this.ratingBar, dialog, finishOnDone);
        Executor executor = TaskExecutors.mainExecutor;
        OnCompleteListener onCompleteListener = new OnCompleteListener(executor, ratingPrefsListener);
        reviewTask.dispatcher.addListener(onCompleteListener);
        reviewTask.notifyCompletion();
    }
}
