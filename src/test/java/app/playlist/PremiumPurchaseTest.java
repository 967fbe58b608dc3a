/*
 * Exercises the premium, subscription and contribution purchase screens when no billing store
 * answers, and checks how the purchase listener handles a wrongly signed purchase and a cancel.
 * openPremium reaches the premium screen the way the app does: TvUtils.ensureBilling finds no
 * purchase and starts BillingActivity, and that intent is replayed into a Robolectric activity.
 * Results come from background work, so awaitTitle and awaitMessage alternate idling the main
 * looper with short sleeps until the expected title or MessageFragment appears.
 * PremiumFragment.resultFragment is a static field that the tests both set and read to pick and
 * inspect the screen the store task reports to.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Robo.idle;
import static testing.Robo.content;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.billing.PremiumPurchaseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.ui.MainActivity;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 21: premium, subscription and contribution screens, with no store on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PremiumPurchaseTest {

    private Context app;

    @Before
    public void tvMode() {
        // The UI mode is set to television on the shadow UiModeManager as well as through the
        // qualifier, so code that asks the service for the mode type also sees a TV.
        app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void unpaidUserGetsPremiumScreenWithNoOfferAndPurchaseFails() throws Exception {
        FragmentActivity billing = openPremium();
        GuidedStepSupportFragment premium = (GuidedStepSupportFragment) content(billing);
        assertTrue(String.valueOf(premium), premium instanceof PremiumFragment);
        // Action 192's title becoming the buy-error text shows the store query has finished and
        // failed. Checking the enabled flags before that point could pass only because nothing had
        // loaded yet.
        awaitTitle(premium, 192, app.getString(R.string.setup_guidedstep_mainmenu_buyerror));
        // Products are offered only once the store has told their prices: nothing can be chosen.
        assertFalse(premium.findActionById(192).isEnabled());
        assertFalse(premium.findActionById(193).isEnabled());
        assertFalse(premium.findActionById(194).isEnabled());

        // What the lifetime row opens when offered: its purchase screen, which meets no store either.
        premium.onGuidedActionClicked(premium.findActionById(192));
        idle();
        assertEquals(app.getString(R.string.error_processing_your_transaction), awaitMessage(billing));
        assertFalse(PrefsHelper.isPurchased(app));
    }

    @Test
    public void subscriptionScreenReportsTheMissingStore() throws Exception {
        FragmentActivity billing = openPremium();
        PremiumFragment premium = (PremiumFragment) content(billing);
        premium.onGuidedActionClicked(premium.findActionById(193));
        idle();
        // resultFragment is static, so this reads the screen that the subscription click
        // installed; its string form becomes the failure message.
        assertTrue(String.valueOf(PremiumFragment.resultFragment), PremiumFragment.resultFragment instanceof PurchaseFragment);
        assertEquals(app.getString(R.string.error_processing_your_transaction), awaitMessage(billing));
        assertFalse(PrefsHelper.isPremiumSubscription(app));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefusedAndCancelIsShown() throws Exception {
        FragmentActivity billing = openPremium();
        PremiumFragment premium = (PremiumFragment) content(billing);
        // A PurchaseStatusFragment for the product is set as the static result screen and the
        // store task is run. This gives the listener a screen to report to before any purchase
        // update arrives.
        PurchaseStatusFragment status = new PurchaseStatusFragment();
        status.productId = "ctv.premium";
        PremiumFragment.resultFragment = status;
        new StoreFragmentTask(premium).run();
        idle();

        // A purchase the store would report, signed, but not with the app's licence key.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"ctv.premium\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":true}";
        // A freshly generated RSA key pair signs the JSON with SHA1withRSA, and the signature is
        // Base64-encoded without line breaks. The purchase is therefore well formed, but its
        // signature cannot match the app's key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        // Response code 0 is the billing library's OK, so any refusal must come from the signature
        // check and not from the result code.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        PremiumPurchaseListener listener = new PremiumPurchaseListener(PurchaseStatusFragment.premiumBilling, billing);

        listener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        idle();
        assertFalse(PrefsHelper.isPurchased(app));
        // ensureBilling still finds no purchase after the update, so the refused purchase recorded
        // nothing.
        assertFalse(TvUtils.ensureBilling(app));

        // The user backs out of the store's purchase flow.
        status = new PurchaseStatusFragment();
        // A new status screen and store task are set up again, as for the first update, before the
        // cancel arrives.
        PremiumFragment.resultFragment = status;
        new StoreFragmentTask(premium).run();
        idle();
        // Response code 1 is the billing library's USER_CANCELED, delivered here with a null
        // purchase list.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(1).build(), null);
        idle();
        assertEquals(app.getString(R.string.transaction_canceled), awaitMessage(billing));
    }

    @Test
    public void contributionScreenFromMenuReportsTheMissingStore() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        GuidedStepSupportFragment main = (GuidedStepSupportFragment) content(menu);
        // Action 1235 of the main menu opens the contribution screen, which is then found as the
        // current guided step.
        main.onGuidedActionClicked(main.findActionById(1235));
        idle();
        GuidedStepSupportFragment contribute = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(menu.getSupportFragmentManager());
        assertTrue(String.valueOf(contribute), contribute instanceof ContributeFragment);
        awaitTitle(contribute, 201, app.getString(R.string.setup_guidedstep_mainmenu_buyerror));
        assertFalse(contribute.findActionById(202).isEnabled());

        contribute.onGuidedActionClicked(contribute.findActionById(202));
        idle();
        assertEquals(app.getString(R.string.error_processing_your_transaction), awaitMessage(menu));
    }

    /** The program's own way to the premium screen: a check that finds no purchase. */
    private FragmentActivity openPremium() {
        // ensureBilling returning false is what starts BillingActivity. getNextStartedActivity
        // takes that intent off the shadow application's queue, so this call sees the activity
        // started by this check.
        assertFalse(TvUtils.ensureBilling(app));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent, so it receives whatever extras the check
        // put on it.
        FragmentActivity billing = Robolectric.buildActivity(BillingActivity.class, started).setup().get();
        idle();
        return billing;
    }

    private static void awaitTitle(GuidedStepSupportFragment step, long id, String title) throws InterruptedException {
        // Runs up to 300 rounds of idling and 50 ms sleeps, about 15 seconds in all, giving
        // background billing work time to post its result. The loop stops as soon as the title
        // matches, and the final assertion reports the last title seen.
        for (int i = 0; i < 300 && !title.equals(String.valueOf(step.findActionById(id).getTitle())); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(title, String.valueOf(step.findActionById(id).getTitle()));
    }

    private static String awaitMessage(FragmentActivity activity) throws InterruptedException {
        // Polls the same way, for up to about 15 seconds, until a MessageFragment fills the
        // content container. The message is returned as a string so callers can compare it with a
        // resource string.
        for (int i = 0; i < 300 && !(content(activity) instanceof MessageFragment); i++) {
            idle();
            Thread.sleep(50);
        }
        Fragment shown = content(activity);
        assertTrue(String.valueOf(shown), shown instanceof MessageFragment);
        return String.valueOf(((MessageFragment) shown).getMessage());
    }
}
