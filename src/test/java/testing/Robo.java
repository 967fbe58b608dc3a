/*
 * Gives Robolectric tests shared helpers. They drive the paused main looper and poll a condition
 * against a wall-clock deadline while worker threads finish. They also round-trip an intent
 * through a Parcel as delivery would, and look up the fragment being shown. Both waits call idle,
 * so results that worker threads post to the main thread can run.
 */
package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Helpers the Robolectric tests share: the main looper, bounded waits, intents as delivered, the shown screen. */
public final class Robo {

    private Robo() {
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock, so delayed posts
     * stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by ms and runs each task that comes due.
     */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper, then checks, until the background work has handed on, for up to 60 s. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(done, () -> "timed out");
    }

    /** As {@link #waitFor(BooleanSupplier)}; a timeout fails with the given message. */
    public static void waitFor(BooleanSupplier done, Supplier<String> timedOut) {
        // A wall-clock deadline is used because worker threads run in real time, while the looper
        // clock moves only when told.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check lets main-thread posts from worker threads land before the
            // condition is read.
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(timedOut.get());
    }

    /** Checks first, then sleeps and idles the main looper, until the condition holds, for up to 30 s. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // This is reached only while the condition is false, so a condition that already holds
            // returns at once without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling after the sleep lets the next check see the main-thread work posted
            // meanwhile.
            idle();
        }
    }

    /** The intent as the started activity gets it: the system hands on a copy of its extras. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            // The intent that comes back is a new Intent read from the parcelled form, so
            // Parcelable extras come back as new objects.
            intent.writeToParcel(parcel, 0);
            // Rewinds so createFromParcel reads from the start of what was just written.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The GuidedStep the activity shows on top. */
    public static GuidedStepSupportFragment current(FragmentActivity activity) {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    public static Fragment content(FragmentActivity activity) {
        // Returns the fragment whose container is android.R.id.content, or null when there is
        // none.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
