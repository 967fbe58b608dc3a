/*
 * Opens settings screens the way a user does: it builds MainActivity, clicks a menu row and, where
 * the menu starts another activity, builds that activity from the recorded intent. Each test
 * changes rows through click or sub and then reopens the screen, so a value that survives was read
 * back from storage, not kept in the fragment. The stored side is also checked directly through
 * PrefsHelper, AppSettings, SharedPreferences and the channels content provider. tvMode forces
 * television mode before any activity is built.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.activities.AboutActivity;
import com.solrorio.tuner.activities.OtherSettingsActivity;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tuner.ui.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.common.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tvcontract.ChannelUriHelper;

/** Job 11: the other settings screens, opened from the main menu, keep what the user chooses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class OtherSettingsTest {

    private Context app;

    @Before
    public void tvMode() {
        app = RuntimeEnvironment.getApplication();
        // Every test needs the television UI mode set before its first activity is built.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void otherSettingsKeepStreamErrorChoiceAndGateHomeScreenGroups() {
        GuidedStepSupportFragment root = top(openOtherSettings());
        assertTrue(String.valueOf(root), root instanceof SetupRootFragment);
        // Groups on the home screen need home integration; a manual EPG update waits 16 hours
        // after the last sync (none yet).
        assertFalse(root.findActionById(117).isEnabled());
        assertTrue(root.findActionById(16).isEnabled());

        // Unchecking 29 and checking 115 are done like user clicks, and checking 115 is what
        // enables row 117.
        click(root, 29, false);
        click(root, 115, true);
        assertTrue(root.findActionById(117).isEnabled());

        // Writing a sync time of now makes the manual update row wait; the screen is then reopened
        // so it reads this preference afresh.
        app.getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE).edit()
                .putLong(EpgSyncJobService.BUNDLE_KEY_SYNC_TIMESTAMP, System.currentTimeMillis()).commit();
        root = top(openOtherSettings());
        assertFalse(root.findActionById(16).isEnabled());
        assertEquals(app.getString(R.string.setup_epgoffset_wait_desc, "16"), root.findActionById(16).getDescription().toString());
        // Rows 29 and 115 come back as the first screen left them, so both choices were stored.
        assertFalse(root.findActionById(29).isChecked());
        assertTrue(root.findActionById(115).isChecked());
        assertTrue(root.findActionById(117).isEnabled());
        assertTrue(PrefsHelper.isHomeIntegrationEnabled(app));

        // Unchecking 115 again disables 117 and turns group integration off in storage.
        click(root, 115, false);
        assertFalse(root.findActionById(117).isEnabled());
        assertFalse(PrefsHelper.isGroupsIntegrationEnabled(app));
    }

    @Test
    public void deleteAllChannelsEmptiesTheChannelList() throws Exception {
        // A channel for this app's input is inserted straight into the content provider, so the
        // deletion can be counted.
        Uri channels = ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getInputId());
        ContentValues values = new ContentValues();
        values.put("package_name", app.getPackageName());
        values.put("input_id", PrefsHelper.getInputId());
        values.put("display_name", "News One");
        app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, values);
        assertEquals(1, count(channels));

        GuidedStepSupportFragment root = top(openOtherSettings());
        // Row 14 deletes channels in the background; the loop polls up to 300 times, 50 ms apart,
        // about 15 seconds in all, until a toast appears.
        root.onGuidedActionClicked(root.findActionById(14));
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(0, count(channels));
        assertNotNull("the task tells the user", ShadowToast.getLatestToast());
    }

    @Test
    public void channelLogoChoiceIsStoredAndShownOnOtherSettings() {
        FragmentActivity activity = openOtherSettings();
        GuidedStepSupportFragment root = top(activity);
        // Row 18's description shows the current logo status, which starts as enabled.
        String enabled = app.getString(R.string.current_status_text, app.getString(R.string.enabled));
        assertEquals(enabled, root.findActionById(18).getDescription().toString());
        root.onGuidedActionClicked(root.findActionById(18));
        idle();

        GuidedStepSupportFragment logos = top(activity);
        assertTrue(String.valueOf(logos), logos instanceof ChannelLogoFragment);
        // Row -9 of ChannelLogoFragment is the choice that the reopened screen then shows as
        // disabled.
        logos.onGuidedActionClicked(logos.findActionById(-9));
        idle();

        // A fresh OtherSettingsActivity is opened, so the description comes from the stored
        // choice.
        root = top(openOtherSettings());
        assertEquals(app.getString(R.string.current_status_text, app.getString(R.string.disabled)),
                root.findActionById(18).getDescription().toString());
    }

    @Test
    public void advancedOptionsKeepBufferAndDataSource() {
        // Menu row 1007 opens AdvancedOptionsFragment within MainActivity, so top(menu) returns
        // it.
        GuidedStepSupportFragment advanced = openFromMenu(1007);
        assertTrue(String.valueOf(advanced), advanced instanceof AdvancedOptionsFragment);
        // By default, choice 320 under row 319 and choice 28 under row 0 are checked.
        assertTrue(sub(advanced, 319, 320).isChecked());
        assertTrue(sub(advanced, 0, 28).isChecked());

        // Picking 322 sets the video buffer to 2 and picking 27 turns OkHttp on, and both values
        // are read back through PrefsHelper.
        advanced.onSubGuidedActionClicked(sub(advanced, 319, 322));
        advanced.onSubGuidedActionClicked(sub(advanced, 0, 27));
        assertEquals(2, PrefsHelper.getVideoBuffer(app));
        assertTrue(PrefsHelper.isOkHttpEnabled(app));

        // A new menu is built and the screen reopened, so each group must show exactly its one
        // stored choice.
        advanced = openFromMenu(1007);
        assertTrue(sub(advanced, 319, 322).isChecked());
        assertFalse(sub(advanced, 319, 320).isChecked());
        assertTrue(sub(advanced, 0, 27).isChecked());
        assertFalse(sub(advanced, 0, 28).isChecked());
    }

    @Test
    public void timeshiftSwitchIsKeptAndSizeIsLockedForUnpaidUser() {
        GuidedStepSupportFragment timeshift = openFromMenu(1005);
        assertTrue(String.valueOf(timeshift), timeshift instanceof TimeshiftSettingsFragment);
        assertFalse(timeshift.findActionById(8).isChecked());
        // The buffer sizes are a premium option: shown, with the default size, but not choosable.
        GuidedAction size = timeshift.findActionById(14);
        // The description shows 1000 as the size while every size choice below is disabled.
        assertEquals(app.getString(R.string.setup_timeshiftsize_desc, "1000"), size.getDescription().toString());
        for (GuidedAction option : size.getSubActions()) {
            assertFalse(option.getTitle().toString(), option.isEnabled());
        }

        // Checking row 8 stores timeshift state 1, and a newly opened screen shows the row
        // checked.
        click(timeshift, 8, true);
        assertEquals(1, AppSettings.getTimeshiftState());
        assertTrue(openFromMenu(1005).findActionById(8).isChecked());
    }

    @Test
    public void aboutShowsVersionAndBasicPlan() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Row 1009 only records a started intent, because Robolectric does not launch started
        // activities, so AboutActivity is built from that intent.
        top(menu).onGuidedActionClicked(top(menu).findActionById(1009));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        FragmentActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        idle();

        GuidedStepSupportFragment fragment = top(about);
        assertTrue(String.valueOf(fragment), fragment instanceof AboutFragment);
        // The title is the about title with the plan name Basic, and the description is formatted
        // with version 1.0.
        assertEquals(app.getString(R.string.about_title) + " Basic",
                fragment.getGuidanceStylist().getTitleView().getText().toString());
        assertEquals(app.getString(R.string.about_description, "1.0"),
                fragment.getGuidanceStylist().getDescriptionView().getText().toString());
    }

    private FragmentActivity openOtherSettings() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Row 1004 starts OtherSettingsActivity by intent, and the component check makes sure that
        // activity, not another, is built below.
        top(menu).onGuidedActionClicked(top(menu).findActionById(1004));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(OtherSettingsActivity.class.getName(), started.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(OtherSettingsActivity.class, started).setup().get();
        idle();
        return activity;
    }

    private GuidedStepSupportFragment openFromMenu(long id) {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Used for rows that open a screen inside MainActivity; idle() commits it so top() returns
        // the new step.
        top(menu).onGuidedActionClicked(top(menu).findActionById(id));
        idle();
        return top(menu);
    }

    /** What the screen does when the user toggles a check box row. */
    private static void click(GuidedStepSupportFragment fragment, long id, boolean checked) {
        GuidedAction action = fragment.findActionById(id);
        action.setChecked(checked);
        fragment.onGuidedActionClicked(action);
        idle();
    }

    private static GuidedAction sub(GuidedStepSupportFragment fragment, long parent, long id) {
        // Looks only at top-level actions that have sub-actions, so parent 0 matches a row whose
        // id is 0, and a miss throws an AssertionError naming both ids instead of returning null.
        for (GuidedAction action : fragment.getActions()) {
            if (action.getId() == parent && action.hasSubActions()) {
                for (GuidedAction child : action.getSubActions()) {
                    if (child.getId() == id) {
                        return child;
                    }
                }
            }
        }
        throw new AssertionError("no sub-action " + id + " under " + parent);
    }

    private int count(Uri uri) {
        // The cursor is closed once its rows have been counted.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The guided step on screen: the last one added as a step, else the activity's own. */
    private static GuidedStepSupportFragment top(Activity activity) {
        // The cast assumes a FragmentActivity, which every caller here passes.
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        return step != null ? step : (GuidedStepSupportFragment) fm.findFragmentById(android.R.id.content);
    }
}
