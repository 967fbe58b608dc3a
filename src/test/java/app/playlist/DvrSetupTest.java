/*
 * Checks the DVR setup screen opened from MainActivity's menu, under forced television mode and
 * shadowed external storage. storage() registers total and free space with ShadowStatFs before
 * openDvrSetup builds the activity, so the screen sees those sizes when it builds its rows. One
 * test expects every DVR setting disabled when no licence is bought. The other expects the DVR
 * toggle to show the small-storage message and stay unchecked. setUp must run before any activity
 * is built.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.ui.MainActivity;
import com.solrorio.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 19: the main menu's DVR item opens DvrSetupFragment. Without a licence its settings are
 * refused (shown disabled); recording storage with too little free space shows the small-storage
 * message on the DVR row and forces it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class DvrSetupTest {
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Switches the UI mode service to television so the app takes its TV path from its first
        // onCreate.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Marks external storage as mounted so the app treats the external directory, whose stats
        // storage() registers, as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void storage(long totalBytes, long freeBytes) {
        // Bytes become block counts through ShadowStatFs.BLOCK_SIZE and are cast to int, so sizes
        // must stay under Integer.MAX_VALUE blocks; free and available get the same count.
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (totalBytes / block),
                (int) (freeBytes / block), (int) (freeBytes / block));
    }

    /** Opens the settings launcher and clicks its DVR item. */
    GuidedStepSupportFragment openDvrSetup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Right after setup and idle, the main menu is the current guided step.
        GuidedStepSupportFragment menu = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        GuidedAction dvr = null;
        // The DVR item is matched by its title string, not by id; if no title matches, dvr stays
        // null.
        for (GuidedAction action : menu.getActions()) {
            if (action.getTitle().toString().equals(activity.getString(R.string.setup_guidedstep_mainmenu_option6))) {
                dvr = action;
            }
        }
        menu.onGuidedActionClicked(dvr);
        shadowOf(Looper.getMainLooper()).idle();
        GuidedStepSupportFragment setup = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        // The fragment's string form is the failure message, so a wrong screen is named in the
        // report.
        assertTrue(String.valueOf(setup), setup instanceof DvrSetupFragment);
        return setup;
    }

    @Test
    public void withoutLicenceTheDvrSettingsAreRefused() {
        // 16L << 30 is 16 GiB in total (17179869184 bytes) with 10 GiB free, so the toggle keeps
        // its normal description and any disabled row comes from the missing licence.
        storage(16L << 30, 10L << 30);
        GuidedStepSupportFragment setup = openDvrSetup();

        GuidedAction toggle = setup.findActionById(216);
        assertEquals(app.getString(R.string.setup_dvr_enabled_desc), toggle.getDescription().toString());
        assertFalse("DVR toggle refused", toggle.isEnabled());
        assertFalse("notices refused", setup.findActionById(106).isEnabled());
        assertFalse("sync refused", setup.findActionById(107).isEnabled());
        // Every choice under rows 101 and 600 must be disabled, not only the parent rows.
        for (GuidedAction tuners : setup.findActionById(101).getSubActions()) {
            assertFalse("tuner count refused", tuners.isEnabled());
        }
        for (GuidedAction device : setup.findActionById(600).getSubActions()) {
            assertFalse("storage choice refused", device.isEnabled());
        }
    }

    @Test
    public void storageBelowTheMinimumShowsTheSmallStorageMessage() {
        // Only 1 GiB of 16 GiB is free, so the toggle's description must equal the small-storage
        // string formatted with 8L, and the toggle must be unchecked.
        storage(16L << 30, 1L << 30);
        GuidedStepSupportFragment setup = openDvrSetup();

        GuidedAction toggle = setup.findActionById(216);
        assertEquals(app.getString(R.string.dvr_error_small_sized_storage_description, 8L),
                toggle.getDescription().toString());
        assertFalse("recording forced off", toggle.isChecked());
    }
}
