/*
 * Creates an account through FirebaseAuth, then signs in on AuthenticationActivity's guided step
 * by editing and clicking its actions, reading each outcome from the latest toast. The checks run
 * in order and build on each other: an empty form, then a wrong password, then the right one with
 * the same email still entered.
 */
package com.solrorio.tuner.auth;

import static org.junit.Assert.assertEquals;
import static testing.Robo.idle;


import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import com.google.firebase.auth.FirebaseAuth;
import com.solrorio.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 22: email and password sign-in against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SignInTest {

    @Test
    public void wrongPasswordFailsAndRightPasswordSignsIn() {
        // The account must exist before the screen tries to sign in; only this email and password
        // pair succeeds.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.org", "right-password");
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        idle();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());

        // Action 2 submits the form; with no email entered it toasts pref_title_empty_username.
        click(step, 2, null);
        assertEquals(activity.getString(R.string.pref_title_empty_username), ShadowToast.getTextOfLatestToast());

        // Actions 21 and 22 are the email and password fields; the entered text lives in each
        // action's description.
        click(step, 21, "viewer@example.org");
        click(step, 22, "wrong-password");
        click(step, 2, null);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());

        // The email set earlier is still in action 21, so only the password changes.
        click(step, 22, "right-password");
        click(step, 2, null);
        assertEquals("Success!!!", ShadowToast.getTextOfLatestToast());
    }

    /** What the screen gets when the user edits a field (text) or presses a row (null). */
    private static void click(GuidedStepFragment step, long id, String text) {
        GuidedAction action = step.findActionById(id);
        if (text != null) {
            action.setDescription(text);
        }
        // The handler runs as on a real confirm; idle lets the sign-in result's toast be posted
        // before it is read.
        step.onGuidedActionClicked(action);
        idle();
    }
}
