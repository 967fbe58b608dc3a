/*
 * Application subclass that registers an activity tracker at startup. It routes the TV input key
 * either to the open input picker or to a newly started picker. The tracker's mainActivity and the
 * public selectInputActivity field are plain references that other code reads, and
 * programDataManager is a public field that nothing here assigns.
 */
package app.tv.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.core.BaseApplication;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.SelectInputActivity;
import com.solrorio.tv.data.ProgramDataManager;

/** The application: keeps track of the Live TV activities and the shared program data. */
public class TvApplication extends BaseApplication {

    /** The Live TV screen while it exists. */
    public static final class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Set whenever any MainActivity is created, so if several exist it points to the most
         * recently created one.
         */
        public MainActivity mainActivity;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof MainActivity) {
                mainActivity = (MainActivity) activity;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the tracked activity itself is destroyed; destroying an older
            // MainActivity leaves the newer reference in place.
            if (activity == mainActivity) {
                mainActivity = null;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }

    public final ActivityTracker activityTracker = new ActivityTracker();
    /**
     * Set and cleared outside this class. While it is non-null, the key goes to that picker
     * instead of starting a new one.
     */
    public SelectInputActivity selectInputActivity;
    public ProgramDataManager programDataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered right after super.onCreate, so the tracker sees every activity created after
        // this point.
        registerActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public String getAppTag() {
        return "TvApplication";
    }

    /** The TV input key: the open input picker takes it, otherwise the picker opens. */
    public void handleMediaKey() {
        if (selectInputActivity != null) {
            // The key is delivered to the open picker's onKeyUp as a synthetic key-up event.
            selectInputActivity.onKeyUp(KeyEvent.KEYCODE_TV_INPUT,
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT));
        } else {
            // NEW_TASK is needed because this context is the application, not an activity, so
            // there is no existing task to start into.
            startActivity(new Intent(this, SelectInputActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
