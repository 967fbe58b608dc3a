/*
 * Shows a title and a single status line in the leanback error-fragment layout while a
 * contribution purchase is set up and reported. onStart builds a fresh BillingManager in the
 * static billing field and connects when productId is one of BillingManager.contributeSkus. A
 * setup code of 0 shows the processing text and queries SKU details with a PurchaseLauncher as the
 * callback, while any other code swaps the screen for an error MessageFragment. showResult turns a
 * result code into a new connection or a UI-thread task, and every result screen pops the back
 * stack before replacing the content view.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrandedSupportFragment;

import app.billing.BillingManager;
import app.billing.PurchaseLauncher;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class PurchaseFragment2 extends BrandedSupportFragment implements BillingManager.PurchaseCallback {

    public ViewGroup errorFrame;
    /**
     * Always true, so onCreateView only ever uses the translucent background colour.
     */
    public final boolean translucent = true;
    /**
     * Kept so that text set before the view exists is applied in onCreateView, and so the setup
     * callback can change it later.
     */
    public CharSequence messageText;
    public TextView messageView;
    public ImageView imageView;
    public Button actionButton;

    /**
     * Static and replaced by each onStart; the setup callback and showResult both read whichever
     * instance is current.
     */
    public static BillingManager billing;
    public static MessageFragment resultFragment = null;
    /**
     * Must be set before onStart; when it is null or not in contributeSkus, no billing connection
     * is made.
     */
    public String productId;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lb_error_fragment, container, false);
        errorFrame = view.findViewById(R.id.error_frame);
        if (errorFrame != null) {
            errorFrame.setBackgroundColor(errorFrame.getResources().getColor(translucent ?
                            R.color.lb_error_background_color_translucent :
                            R.color.lb_error_background_color_opaque));
        }
        installTitleView(inflater, errorFrame, savedInstanceState);
        imageView = view.findViewById(R.id.image);
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }
        messageView = view.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(messageText);
            messageView.setVisibility(TextUtils.isEmpty(messageText) ? View.GONE : View.VISIBLE);
        }
        actionButton = view.findViewById(R.id.button);
        if (actionButton != null) {
            actionButton.setText(null);
            actionButton.setOnClickListener(null);
            // TextUtils.isEmpty(null) is true, so the button is always hidden, though it still
            // requests focus.
            actionButton.setVisibility(TextUtils.isEmpty(null) ? View.GONE : View.VISIBLE);
            actionButton.requestFocus();
        }
        // Set margins dynamically
        TextView tv = messageView;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(tv.getTextSize());
        p.setTypeface(tv.getTypeface());
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        // ascent is negative, so it pulls the message up: a 40 px dimension with ascent -30 gives
        // a 10 px top margin, which puts the baseline at the dimension.
        int topMargin = container.getResources().getDimensionPixelSize(R.dimen.lb_error_under_image_baseline_margin) + fm.ascent;
        ViewGroup.MarginLayoutParams lp;
        lp = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        lp.topMargin = topMargin;
        messageView.setLayoutParams(lp);
        // descent is positive and is subtracted, so a 20 px dimension with descent 6 gives a 14 px
        // margin above the button.
        topMargin = container.getResources().getDimensionPixelSize(R.dimen.lb_error_under_message_baseline_margin) - fm.descent;
        lp = (ViewGroup.MarginLayoutParams) actionButton.getLayoutParams();
        lp.topMargin = topMargin;
        actionButton.setLayoutParams(lp);

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        setTitle(getResources().getString(R.string.app_name));
        errorFrame.requestFocus();
        // A new manager on each start replaces the shared static one and registers this fragment
        // as its listener.
        billing =  new BillingManager(getActivity());
        billing.listener = this;
        if (productId != null && BillingManager.contributeSkus.contains(productId)) {
            BillingClientStateListener billingResultListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == 0) {
                        // The chosen id is saved locally, then productId becomes
                        // "process.response", so a later onStart tests that string against
                        // contributeSkus instead.
                        String purchase = productId;
                        productId = "process.response";
                        try {
                            // The message change is posted to the UI thread; if the fragment is
                            // detached, requireActivity throws and the outer catch prints it.
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        messageText = getString(R.string.processing_your_transaction);
                                        if (messageView != null) {
                                            messageView.setText(messageText);
                                            messageView.setVisibility(TextUtils.isEmpty(messageText) ? View.GONE : View.VISIBLE);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PurchaseLauncher purchaseLauncher = new PurchaseLauncher(billing, purchase, getActivity());
                        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                        // All contribute SKUs are requested as "inapp" items, not only the chosen
                        // one; the PurchaseLauncher holding the chosen id is the listener for the
                        // result.
                        builder.setSkusList(new ArrayList<>(BillingManager.contributeSkus));
                        builder.setType("inapp");
                        SkuDetailsParams skuDetailsParams = builder.build();
                        billing.billingClient.querySkuDetailsAsync(skuDetailsParams, purchaseLauncher);
                    } else {
                        try {
                            // Any setup result whose response code is not 0 shows the error message fragment
                            // instead.
                            resultFragment = new MessageFragment();
                            resultFragment.setMessage(getString(R.string.error_processing_your_transaction));
                            // Popping first lets the message fragment take the place of the top
                            // back-stack entry.
                            requireActivity().getSupportFragmentManager().popBackStack();
                            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(android.R.id.content, resultFragment, null);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            };
            billing.startConnection(billingResultListener);
        }

    }

    /**
     * Results of 0 or 7 with billingResponse set and a billing manager present open a
     * PurchaseResultListener connection and return. Otherwise 1 posts the cancel task, 7 connects
     * and posts the thank-you task, and any other code posts the error task. For example,
     * showResult(0, false) reaches ErrorMessageTask with code 0.
     */
    public final void showResult(int errorCode, boolean billingResponse) {
        if (billingResponse && billing != null && (errorCode == 0 || errorCode == 7)) {
            BillingClientStateListener billingResultListener  = new PurchaseResultListener(this);
            billing.startConnection(billingResultListener);
            return;
        }

        if (errorCode == 1) {
            try {
                requireActivity().runOnUiThread(new CanceledTransactionTask(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (errorCode == 7) {
            // Here code 7 both starts a result connection and posts the thank-you task.
            BillingClientStateListener billingResultListener  = new PurchaseResultListener(this);
            billing.startConnection(billingResultListener);
            try {
                requireActivity().runOnUiThread(new ThankYouTask(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                requireActivity().runOnUiThread(new ErrorMessageTask(this, errorCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
