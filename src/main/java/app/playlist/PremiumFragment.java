/*
 * Builds a Leanback guided step that sells premium access, with four rows that start disabled and
 * are filled by billing callbacks. onStart opens two billing connections, one for the lifetime
 * product and one for the subscriptions, and keeps their managers in static fields so listener
 * classes can reach the clients. A click picks a purchase screen, stores it in the static
 * resultFragment and hands control to StoreFragmentTask. The static fields are replaced on every
 * start, so each callback sees the managers created for the visible screen.
 */
package app.playlist;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.PremiumManager;
import app.billing.SubscriptionManager;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium screen, shown by BillingActivity. Row 192 is the lifetime product (ctv.premium), rows
 * 193 and 194 the monthly and yearly subscriptions, row 195 the way out. The rows start empty and
 * disabled: BillingSetupListener checks for an owned premium purchase and asks for the lifetime
 * product details (exoplayer.j0_2), the subscription details come back through exoplayer.i0_2; both fill in and
 * enable their rows, or call showBuyError. A click puts a purchase screen for the chosen product
 * into resultFragment and shows it through StoreFragmentTask.
 */
public class PremiumFragment extends GuidedStepSupportFragment {
    /**
     * Static and replaced on every onStart; BillingSetupListener reads its client from here.
     */
    public static PremiumManager premiumManager;
    /**
     * Replaced on every onStart like premiumManager; the anonymous listener in onStart queries
     * through this static field, not a local copy.
     */
    public static SubscriptionManager subscriptionManager;
    /**
     * The purchase screen that StoreFragmentTask shows: a PurchaseStatusFragment for the lifetime
     * product, a PurchaseFragment for a subscription.
     */
    public static Fragment resultFragment;
    /**
     * When true, a click on row 192 falls through to the final else and does nothing.
     */
    public boolean isPremium = false;
    public boolean freeTrialEnabled = true;
    public boolean premiumReady = false;
    public boolean subscriptionReady = false;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.premium_guidedstep_title);
        String breadcrumb = getString(R.string.premium_guidedstep_breadcrumb);
        String description = getString(R.string.premium_guidedstep_desc);
        return new GuidanceStylist.Guidance(title, description, breadcrumb,
                getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Row 192 shows the processing text until the billing callbacks replace it with the
        // product details or with the buy error.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(192)
                .title(R.string.processing)
                .multilineDescription(true)
                .editable(false)
                .enabled(false)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(193)
                .title("")
                .multilineDescription(true)
                .editable(false)
                .enabled(false)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(194)
                .title("")
                .multilineDescription(true)
                .editable(false)
                .enabled(false)
                .build());
        // Row 195 is built neither enabled nor focusable, so it cannot be clicked until something
        // else changes those flags.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(195)
                .title("")
                .editable(false)
                .enabled(false)
                .focusable(false)
                .build());
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Unknown ids, and row 192 once isPremium is set, reach the final else and return before
        // StoreFragmentTask is posted.
        if (action.getId() == 192 && !isPremium) {
            PurchaseStatusFragment purchase = new PurchaseStatusFragment();
            purchase.messageText = getString(R.string.submitting_your_transaction);
            purchase.productId = "ctv.premium";
            resultFragment = purchase;
        } else if (action.getId() == 193 || action.getId() == 194) {
            PurchaseFragment purchase = new PurchaseFragment();
            purchase.message = getString(R.string.submitting_your_transaction);
            // The row id picks the product: 193 gives "sub.ctv.month" and 194 gives
            // "sub.ctv.year".
            purchase.purchaseState = action.getId() == 193 ? "sub.ctv.month" : "sub.ctv.year";
            resultFragment = purchase;
        } else if (action.getId() == 195) {
            getActivity().finish();
            return;
        } else {
            return;
        }
        // resultFragment is assigned on every branch that reaches this line, so StoreFragmentTask
        // always finds the screen for this click. Called from the UI thread, runOnUiThread runs
        // the task at once.
        requireActivity().runOnUiThread(new StoreFragmentTask(this));
    }

    /**
     * Puts the buy error title and description on row 192, the first product row.
     */
    public void showBuyError() {
        // Row 192 is always added in onCreateActions, so the lookup finds it while this step's
        // actions are in place.
        GuidedAction processingRow = findActionById(192);
        processingRow.setTitle(getString(R.string.setup_guidedstep_mainmenu_buyerror));
        processingRow.setDescription(getString(R.string.setup_guidedstep_mainmenu_buyerrordesc));
        // Changing the title and description does not redraw the row, so the row's position is
        // passed to RefreshStepTaskC to refresh it.
        requireActivity().runOnUiThread(new RefreshStepTaskC(this, findActionPositionById(192)));
    }

    /**
     * The billing connection failed, so no product can be offered.
     */
    public void onBillingUnavailable() {
        showBuyError();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new client and connection are made on each start, and BillingSetupListener reads the
        // client back from premiumManager.
        premiumManager = new PremiumManager(getActivity());
        premiumManager.billingClient.startConnection(new BillingSetupListener(this));

        // The subscriptions are sold through their own client; their details fill rows 193/194.
        subscriptionManager = new SubscriptionManager(getActivity());
        subscriptionManager.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A response code of 0 is the billing library's OK; on any other code nothing is
                // queried and rows 193 and 194 stay empty and disabled.
                if (billingResult.getResponseCode() == 0) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(new ArrayList<>(SubscriptionManager.subscriptionSkus))
                            .setType("subs")
                            .build();
                    subscriptionManager.billingClient.querySkuDetailsAsync(params,
                            new androidx.media3.exoplayer.i0_2(PremiumFragment.this, 2));
                }
            }

            // A lost connection is ignored; there is no reconnect until the next onStart.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
