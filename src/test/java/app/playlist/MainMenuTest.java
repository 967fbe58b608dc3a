/*
 * Builds MainActivity in forced television mode and drains the main looper. It then checks that
 * the fragment in the content container is MainMenuFragment, that every expected item title is
 * present and the VOD item absent, and that the breadcrumb names the Basic plan. Titles are
 * compared as resolved strings, so the check follows the resources and ignores item order.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.ui.MainActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the settings launcher opens the main menu with its items and the plan label. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MainMenuTest {

    @Test
    public void settingsLauncherShowsMainMenu() {
        Context app = RuntimeEnvironment.getApplication();
        // The UI mode service is set to television before the activity is built, so the app is in
        // TV mode from its first onCreate.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle() lets the menu fragment's transaction commit; without it the container could still
        // be empty.
        shadowOf(Looper.getMainLooper()).idle();

        GuidedStepSupportFragment menu = (GuidedStepSupportFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(menu instanceof MainMenuFragment);
        List<String> titles = new ArrayList<>();
        for (GuidedAction action : menu.getActions()) {
            titles.add(action.getTitle().toString());
        }
        int[] expected = {R.string.setup_guidedstep_mainmenu_option1, R.string.setup_guidedstep_mainmenu_option5,
                R.string.setup_guidedstep_mainmenu_option6, R.string.setup_guidedstep_mainmenu_option4,
                R.string.setup_guidedstep_advanced_options_title, R.string.about_text,
                R.string.setup_menu_contribution_title, R.string.contact_us_button};
        // Only presence is checked, so extra items or a different order still pass; the joined
        // title list is the failure message.
        for (int id : expected) {
            assertTrue(titles.toString(), titles.contains(activity.getString(id)));
        }
        // No VOD service is stored yet, so the VOD item is absent; nothing is bought: the plan is Basic.
        assertTrue(!titles.contains(activity.getString(R.string.vod)));
        // The breadcrumb is the menu breadcrumb string formatted with the plan name.
        String breadcrumb = menu.getGuidanceStylist().getBreadcrumbView().getText().toString();
        assertEquals(activity.getString(R.string.setup_guidedstep_mainmenu_breadcrumb, "Basic"), breadcrumb);
    }
}
