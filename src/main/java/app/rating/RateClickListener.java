package app.rating;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.t_2;

import media.cache.BufferRecycler;

import com.solrorio.tv.R;

import playstore.PlayStoreService;

import review.ReviewCallback;
import review.ReviewErrorException;
import review.ReviewManager;
import review.ReviewService;

import tasks.Executor;
import tasks.OnCompleteListener;
import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

/**
 * Handles the rate button. It reads the bar, then either thanks the user or starts an in-app
 * review request.
 */
public final class RateClickListener implements View.OnClickListener {
    public final Activity activity;
    public final androidx.appcompat.app.b_2 dialog;
    public final boolean finishOnDone;
    public final String marketUrl;
    public final String webUrl;
    public final View view;

    public RateClickListener(View view, t_2 activity, androidx.appcompat.app.b_2 dialog, String marketUrl, String webUrl) {
        this.view = view;
        this.activity = activity;
        this.dialog = dialog;
        // finishOnDone is always false here and is passed unchanged to the later listeners.
        this.finishOnDone = false;
        this.marketUrl = marketUrl;
        this.webUrl = webUrl;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        androidx.appcompat.app.b_2 dialog = this.dialog;
        boolean finishOnDone = this.finishOnDone;
        String marketUrl = this.marketUrl;
        String webUrl = this.webUrl;
        RatingBar ratingBar = (RatingBar) this.view.findViewById(R.id.rate_bar);
        float rating = ratingBar.getRating();
        Activity activity = this.activity;
        // Ratings above 3 start the in-app review flow; others only get a thank-you.
        if (!(rating > 3.0f)) {
            // A rating of exactly 3.0 stays on this path: 3.5 goes on to the review flow, 3.0 does
            // not.
            Toast.makeText(activity, R.string.rate_us_thanks, 0).show();
            dialog.dismiss();
            if (finishOnDone) {
                activity.finish();
                return;
            }
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        // Falls back to the activity itself when no application context is available.
        Context context = applicationContext == null ? activity : applicationContext;
        ReviewManager reviewManager = new ReviewManager(new ReviewService(context));
        ReviewService reviewService = reviewManager.reviewService;
        Object[] args = {reviewService.packageName};
        BufferRecycler bufferRecycler = ReviewService.logger;
        bufferRecycler.info("requestInAppReview (%s)", args);
        PlayStoreService playStoreService = reviewService.playStore;
        Task task;
        // Without a Play Store the task fails at once, so ReviewResultListener opens the store
        // page or the web page.
        if (playStoreService == null) {
            bufferRecycler.warn("Play Store app is either not installed or not the official version");
            ReviewErrorException reviewErrorException = new ReviewErrorException();
            task = new Task();
            synchronized (task.lock) {
                if (task.complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                task.complete = true;
                task.exception = reviewErrorException;
            }
            task.dispatcher.flush(task);
        } else {
            TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
            playStoreService.requestReview(new ReviewCallback(reviewService, taskCompletionSource, taskCompletionSource), taskCompletionSource);
            task = taskCompletionSource.task;
        }
        // The callback runs on the main executor. In the no-Play-Store branch the task is already
        // complete when the callback is added.
        ReviewResultListener reviewResultListener = new ReviewResultListener(reviewManager, activity, ratingBar, dialog, finishOnDone, marketUrl, webUrl);
        Executor executor = TaskExecutors.mainExecutor;
        OnCompleteListener onCompleteListener = new OnCompleteListener(executor, reviewResultListener);
        task.dispatcher.addListener(onCompleteListener);
        task.notifyCompletion();
    }
}
