/*
 * Shows a leanback guided-step screen of contribution choices and hands the chosen product id to a
 * shared PurchaseFragment2. onCreateActions builds a header, a disabled processing row (201) and
 * three empty, disabled rows (202 to 204), and creates a fresh static state fragment. onStart
 * opens a BillingManager connection and stores it in a static field that PurchaseListener later
 * reads. When setup succeeds, owned in-app purchases are queried and contribution product details
 * are requested; when it fails, the processing row shows a buy error. A click sets the state
 * fragment's message and product id, then swaps that fragment into the content container.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import androidx.fragment.app.FragmentTransaction;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.billing.BillingManager;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class ContributeFragment extends GuidedStepSupportFragment {
    /**
     * Shared target fragment, replaced by a new instance each time onCreateActions runs; the click
     * handlers dereference it, so the actions must have been created first.
     */
    public static PurchaseFragment2 state;
    /**
     * Static so that PurchaseListener can reach the billing client to consume purchases; onStart
     * reassigns it each time, so it refers to the latest connection.
     */
    public static BillingManager billingManager;
    public boolean ready = false;
    
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids 201 to 204 submit ctv.contribute1 to ctv.contribute4. In onCreateActions(), 201 is
        // the processing row and 202 to 204 are the contribution rows.
        if (action.getId() == 201) {
            // contribute 1
            submitTransaction("ctv.contribute1");
        } else if (action.getId() == 202) {
            // contribute 2
            submitTransaction("ctv.contribute2");
        } else if (action.getId() == 203) {
            // contribute 3
            submitTransaction("ctv.contribute3");
        } else if (action.getId() == 204) {
            // contribute 4
            submitTransaction("ctv.contribute4");
        } else if (action.getId() == 195) {
            // Id 195 finishes the whole host activity, not just this step.
            getActivity().finish();
        } else if (action.getId() == 153) {
            // test product
            state.messageText = getString(R.string.submitting_your_transaction);
            if (state.messageView != null) {
                state.messageView.setText(state.messageText);
                state.messageView.setVisibility(TextUtils.isEmpty(state.messageText) ? View.GONE : View.VISIBLE);
            }
            // Same sequence as submitTransaction, with the fixed product id test.test; none of the
            // rows built in onCreateActions carries id 153.
            state.productId = "test.test";
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
                FragmentManager transaction =
                        requireActivity().getSupportFragmentManager();
                FragmentTransaction transactionFragment = transaction.beginTransaction();
                transactionFragment.replace(android.R.id.content, state, null);
                transactionFragment.addToBackStack(null);
                transactionFragment.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onCreateActions(List actions, Bundle savedInstanceState) {
        new MessageFragment();
        state = new PurchaseFragment2();
        
        // The header is built without an id and as not focusable, so D-pad focus passes over it.
        GuidedAction.Builder header = new GuidedAction.Builder(getActivity());
        header.title(R.string.contribute_header);
        header.multilineDescription(false);
        header.editable(false);
        header.enabled(true);
        header.focusable(false);
        actions.add(header.build());
        
        // Row 201 starts disabled with a processing title; showBuyError rewrites this same row
        // when billing setup fails.
        GuidedAction.Builder processingWidget = new GuidedAction.Builder(getActivity());
        processingWidget.id(201);
        processingWidget.title(R.string.processing);
        processingWidget.multilineDescription(false);
        processingWidget.editable(false);
        processingWidget.enabled(false);
        actions.add(processingWidget.build());
        
        // Rows 202 to 204 start disabled with empty titles; nothing in this class sets their
        // titles or enables them after creation.
        GuidedAction.Builder contribute1 = new GuidedAction.Builder(getActivity());
        contribute1.id(202);
        contribute1.title("");
        contribute1.editable(false);
        contribute1.multilineDescription(false);
        contribute1.enabled(false);
        actions.add(contribute1.build());
        
        GuidedAction.Builder contribute2 = new GuidedAction.Builder(getActivity());
        contribute2.id(203);
        contribute2.title("");
        contribute2.editable(false);
        contribute2.multilineDescription(false);
        contribute2.enabled(false);
        actions.add(contribute2.build());
        
        GuidedAction.Builder contribute3 = new GuidedAction.Builder(getActivity());
        contribute3.id(204);
        contribute3.title("");
        contribute3.multilineDescription(false);
        contribute3.editable(false);
        contribute3.enabled(false);
        actions.add(contribute3.build());
    }
    
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Title, breadcrumb and description come from string resources; the guidance is built with
        // no icon.
        String title = getString(R.string.contribute_guidedstep_title);
        String breadcrumb = getString(R.string.contribute_guidedstep_breadcrumb);
        String description = getString(R.string.contribute_guidedstep_desc);
        getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
    }
    
    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }
    
    /**
     * Looks up row 201 by id, rewrites its title and description, then notifies the adapter at
     * that row's position so the change is redrawn; the row exists only after onCreateActions has
     * run.
     */
    public void showBuyError() {
        GuidedAction processingWidget = findActionById(201);
        processingWidget.setTitle(getString(R.string.setup_guidedstep_mainmenu_buyerror));
        processingWidget.setDescription(getString(R.string.setup_guidedstep_mainmenu_buyerrordesc));
        notifyActionChanged(findActionPositionById(201));
    }
    
    /**
     * Prepares the shared state fragment and shows it: the message is stored, the product id is
     * set, the back stack is popped, and state replaces the content of android.R.id.content as a
     * new back-stack entry.
     */
    public void submitTransaction(String skuId) {
        state.messageText = getString(R.string.submitting_your_transaction);
        // messageView is null until state has built its view; in that case only messageText is
        // stored, otherwise the view is shown or hidden by whether the text is empty.
        if (state.messageView != null) {
            state.messageView.setText(state.messageText);
            state.messageView.setVisibility(TextUtils.isEmpty(state.messageText) ? View.GONE : View.VISIBLE);
        }
        state.productId = skuId;
        try {
            // Popping first removes the top back-stack entry before state is added. Any failure in
            // the transaction is printed and the transaction is dropped, for example
            // requireActivity() throwing when the fragment is detached.
            requireActivity().getSupportFragmentManager().popBackStack();
            FragmentManager transactionHandler =
                    requireActivity().getSupportFragmentManager();
            FragmentTransaction transactionFragment = transactionHandler.beginTransaction();
            transactionFragment.replace(android.R.id.content, state, null);
            transactionFragment.addToBackStack(null);
            transactionFragment.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        billingManager = new BillingManager(getActivity());
        // The queries run only after setup finishes with a result; disconnection is ignored, so no
        // reconnect is attempted here.
        billingManager.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }
            
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0: billing client connected
                if (billingResult.getResponseCode() == 0) {
    
                    // query existing
                    BillingClient billingClient = billingManager.billingClient;
                    if (billingClient != null) {
                        // Owned in-app purchases go to a PurchaseListener, which consumes
                        // acknowledged contribution purchases.
                        QueryPurchasesParams.Builder queryParams = QueryPurchasesParams.newBuilder();
                        queryParams.setProductType("inapp");
                        billingClient.queryPurchasesAsync(queryParams.build(), new PurchaseListener());
                    }

                    // query product details
                    androidx.media3.exoplayer.i0_2 dispatcher = new androidx.media3.exoplayer.i0_2(ContributeFragment.this, 1);
                    // Requests details for a copy of BillingManager.contributeSkus as in-app
                    // products; the results go to the i0_2 object created above with this fragment
                    // and 1.
                    SkuDetailsParams.Builder detailsBuilder = SkuDetailsParams.newBuilder();
                    detailsBuilder.setSkusList(new ArrayList<>(BillingManager.contributeSkus));
                    detailsBuilder.setType("inapp");
                    SkuDetailsParams detailsParams = detailsBuilder.build();
                    billingManager.billingClient.querySkuDetailsAsync(detailsParams, dispatcher);
                    
                } else {
                    // Billing client connection failed
                    showBuyError();
                }
            }
        });
    }

}
