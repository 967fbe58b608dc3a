/*
 * Opens OtherSettingsActivity directly and goes from SetupRootFragment's row 20 to
 * EpgSettingsFragment. It checks that an unpaid user sees the sync frequency row (shown with 12)
 * and row 103 disabled. The condensed-guide row 107 still writes pref_key_simple_tv_guide to the
 * ui_settings preferences. Each step is followed by idle() so the replacing fragment is committed
 * before top() reads the content container.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Robo.idle;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.activities.OtherSettingsActivity;
import com.solrorio.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: the EPG settings screen, reached from the other settings, as an unpaid user sees it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class EpgSettingsTest {

    @Test
    public void unpaidUserSeesFrequencyAndOffsetLockedAndCanCondenseTheGuide() {
        FragmentActivity activity = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        idle();
        GuidedStepSupportFragment root = top(activity);
        assertTrue(String.valueOf(root), root instanceof SetupRootFragment);
        root.onGuidedActionClicked(root.findActionById(20));
        idle();

        GuidedStepSupportFragment settings = top(activity);
        assertTrue(String.valueOf(settings), settings instanceof EpgSettingsFragment);
        GuidedAction frequency = settings.findActionById(19);
        // The expected text is formatted from the same string resource with "12", so the shown
        // value and the wording are checked together.
        assertEquals(activity.getString(R.string.setup_epgsync_desc, "12"), frequency.getDescription().toString());
        assertFalse(frequency.isEnabled());
        assertFalse(settings.findActionById(103).isEnabled());

        GuidedAction condensed = settings.findActionById(107);
        // The checked state is set first and the click delivered second, as leanback does for a
        // check box row; the preference is then read straight from SharedPreferences, which proves
        // it was written.
        condensed.setChecked(true);
        settings.onGuidedActionClicked(condensed);
        assertTrue(activity.getSharedPreferences("ui_settings", Context.MODE_PRIVATE)
                .getBoolean("pref_key_simple_tv_guide", false));
    }

    private static GuidedStepSupportFragment top(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returns null when the content holds something other than a guided step, so the
        // instanceof checks above fail with "null" as their message.
        return f instanceof GuidedStepSupportFragment ? (GuidedStepSupportFragment) f : null;
    }
}
