package app.playlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.h0;
import androidx.leanback.app.e0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;
import app.billing.BillingManager;
import com.solrorio.tv.R;

import java.util.ArrayList;

/**
 * Guided step screen for contributions. state and billingManager are static so PurchaseListener
 * and the other classes reach the same instances.
 */
public class ContributeFragment extends e0_2 {
    public static PurchaseFragment2 state;
    public static BillingManager billingManager;
    public boolean ready = false;
    
    @Override
    public void C(k0_2 action) {
        // Ids 201 to 204 submit ctv.contribute1 to ctv.contribute4. In x(), 201 is the processing
        // row and 202 to 204 are the contribution rows.
        if (action.a == 201) {
            // contribute 1
            submitTransaction("ctv.contribute1");
        } else if (action.a == 202) {
            // contribute 2
            submitTransaction("ctv.contribute2");
        } else if (action.a == 203) {
            // contribute 3
            submitTransaction("ctv.contribute3");
        } else if (action.a == 204) {
            // contribute 4
            submitTransaction("ctv.contribute4");
        } else if (action.a == 195) {
            getActivity().finish();
        } else if (action.a == 153) {
            // test product
            state.messageText = getString(R.string.submitting_your_transaction);
            // messageText always holds the text. The view is updated only if state has already
            // created it.
            if (state.messageView != null) {
                state.messageView.setText(state.messageText);
                state.messageView.setVisibility(TextUtils.isEmpty(state.messageText) ? View.GONE : View.VISIBLE);
            }
            state.productId = "test.test";
            try {
                requireActivity().getSupportFragmentManager().P();
                h0 transaction =
                        requireActivity().getSupportFragmentManager();
                androidx.fragment.app.a_2 transactionFragment = new androidx.fragment.app.a_2(transaction);
                transactionFragment.e(android.R.id.content, state, null);
                transactionFragment.c(null);
                transactionFragment.h();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void x(ArrayList actions) {
        new MessageFragment();
        // A new PurchaseFragment2 replaces the static state each time the action list is built.
        // submitTransaction then shows that instance.
        state = new PurchaseFragment2();
        
        k0_2.a_2 header = new k0_2.a_2(getActivity());
        header.o(R.string.contribute_header);
        header.m(false);
        header.g();
        header.h(true);
        header.i();
        actions.add(header.p());
        
        k0_2.a_2 processingWidget = new k0_2.a_2(getActivity());
        // showBuyError finds this row by id 201 and rewrites its title and description.
        processingWidget.b = 201;
        processingWidget.o(R.string.processing);
        processingWidget.m(false);
        processingWidget.g();
        processingWidget.h(false);
        actions.add(processingWidget.p());
        
        k0_2.a_2 contribute1 = new k0_2.a_2(getActivity());
        contribute1.b = 202;
        contribute1.c = "";
        contribute1.g();
        contribute1.m(false);
        contribute1.h(false);
        actions.add(contribute1.p());
        
        k0_2.a_2 contribute2 = new k0_2.a_2(getActivity());
        contribute2.b = 203;
        contribute2.c = "";
        contribute2.g();
        contribute2.m(false);
        contribute2.h(false);
        actions.add(contribute2.p());
        
        k0_2.a_2 contribute3 = new k0_2.a_2(getActivity());
        contribute3.b = 204;
        contribute3.c = "";
        contribute3.m(false);
        contribute3.g();
        contribute3.h(false);
        actions.add(contribute3.p());
    }
    
    @Override
    public j0_2.a_2 A() {
        String title = getString(R.string.contribute_guidedstep_title);
        String breadcrumb = getString(R.string.contribute_guidedstep_breadcrumb);
        String description = getString(R.string.contribute_guidedstep_desc);
        getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        return new j0_2.a_2(title, description, breadcrumb, null);
    }
    
    @Override
    public int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }
    
    /**
     * Puts the buy error title and description on row 201, the processing row.
     */
    public void showBuyError() {
        androidx.leanback.widget.c_2 processingWidget = p(201);
        processingWidget.c = getString(R.string.setup_guidedstep_mainmenu_buyerror);
        processingWidget.d = getString(R.string.setup_guidedstep_mainmenu_buyerrordesc);
        w(q(201));
    }
    
    /**
     * Sets productId before the commit, so the fragment added to the screen already carries the
     * chosen product.
     */
    public void submitTransaction(String skuId) {
        state.messageText = getString(R.string.submitting_your_transaction);
        if (state.messageView != null) {
            state.messageView.setText(state.messageText);
            state.messageView.setVisibility(TextUtils.isEmpty(state.messageText) ? View.GONE : View.VISIBLE);
        }
        state.productId = skuId;
        try {
            // The same static state instance is added each time. A second submit reuses the
            // fragment from the previous one.
            requireActivity().getSupportFragmentManager().P();
            h0 transactionHandler =
                    requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 transactionFragment = new androidx.fragment.app.a_2(transactionHandler);
            transactionFragment.e(android.R.id.content, state, null);
            transactionFragment.c(null);
            transactionFragment.h();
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
        // Each start replaces the static manager. PurchaseListener reads its client, so
        // consumption uses the latest connection.
        billingManager = new BillingManager(getActivity());
        billingManager.startConnection(new g4.c_2() {
            @Override
            public void b() {
            }
            
            @Override
            public void a(com.android.billingclient.api.c_2 billingResult) {
                // 0: billing client connected
                if (billingResult.a == 0) {
    
                    // query existing
                    com.android.billingclient.api.a_2 billingClient = billingManager.billingClient;
                    // Existing purchases are queried only when the client is present.
                    if (billingClient != null) {
                        g4.j_2.a_2 queryParams = new g4.j_2.a_2();
                        // "inapp" limits the query to one-time products. The details request below
                        // uses the same type.
                        queryParams.a = "inapp";
                        billingClient.o(queryParams.a(), new PurchaseListener());
                    }

                    // query product details
                    androidx.media3.exoplayer.i0_2 dispatcher = new androidx.media3.exoplayer.i0_2(ContributeFragment.this, 1);
                    com.android.billingclient.api.d_2.a_2 detailsBuilder = new com.android.billingclient.api.d_2.a_2();
                    // The product ids are copied into a new list for the details request.
                    detailsBuilder.b = new ArrayList<>(BillingManager.contributeSkus);
                    detailsBuilder.a = "inapp";
                    com.android.billingclient.api.d_2 detailsParams = detailsBuilder.a();
                    billingManager.billingClient.p(detailsParams, dispatcher);
                    
                } else {
                    // Billing client connection failed
                    showBuyError();
                }
            }
        });
    }

}
