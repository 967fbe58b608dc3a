/*
 * Shows a purchase status screen built on leanback's error layout and drives one subscription
 * purchase through SubscriptionManager. onStart creates a fresh SubscriptionManager and registers
 * this fragment as its listener. When purchaseState names one of
 * SubscriptionManager.subscriptionSkus, onStart also connects the billing client with a
 * PurchaseListener, so purchaseState must be set before onStart. After a successful setup, the
 * listener shows a processing message and queries sku details through an ActionCallback that
 * carries the chosen sku. A failed setup shows an error screen instead. Purchase results arrive in
 * onSubscriptionUpdated, which shows a thank-you screen or posts a runnable chosen by response
 * code.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.SubscriptionManager;
import app.dispatch.ActionCallback;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.solrorio.tv.R;

import java.util.ArrayList;

public class PurchaseFragment extends androidx.leanback.app.BrandedSupportFragment implements SubscriptionManager.SubscriptionListener {

    public ViewGroup errorFrame;
    public TextView messageView;
    public Button actionButton;
    public ImageView imageView;
    /**
     * Static, so the latest message screen is shared by all instances, and the nested runnables
     * overwrite it.
     */
    public static MessageFragment messageFragment;
    /**
     * Replaced on every onStart. onSubscriptionUpdated treats a null value as failure even when
     * success is true.
     */
    public static SubscriptionManager billingHelper;
    /**
     * Kept apart from messageView so that text set before the view exists is applied in
     * onCreateView. A null or empty message hides the view.
     */
    public CharSequence message;
    /**
     * Holds the sku to buy until billing setup succeeds, then is overwritten with
     * "process.response". A null or unlisted value means onStart opens no billing connection.
     */
    public String purchaseState;
    /**
     * Only the constructor assigns this, and it sets true, so onCreateView always picks the
     * translucent background colour.
     */
    public final boolean translucentBackground;

    public PurchaseFragment() {
        translucentBackground = true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view lookup below is null-checked, but the baseline step further down dereferences
        // messageView and actionButton directly, so the layout must contain both.
        View root = inflater.inflate(R.layout.lb_error_fragment, container, false);
        errorFrame = root.findViewById(R.id.error_frame);

        if (errorFrame != null) {
            int color = translucentBackground ? R.color.lb_error_background_color_translucent : R.color.lb_error_background_color_opaque;
            errorFrame.setBackgroundColor(errorFrame.getResources().getColor(color));
        }

        installTitleView(inflater, errorFrame, savedInstanceState);

        imageView = root.findViewById(R.id.image);
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }
        messageView = root.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
        actionButton = root.findViewById(R.id.button);
        if (actionButton != null) {
            // The button never gets text or a listener, and TextUtils.isEmpty(null) is true, so it
            // is always hidden even though it still requests focus.
            actionButton.setText(null);
            actionButton.setOnClickListener(null);
            actionButton.setVisibility(TextUtils.isEmpty(null) ? View.GONE : View.VISIBLE);
            actionButton.requestFocus();
        }
        
        final TextView messageView = this.messageView;
        final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        measurePaint.setTextSize(messageView.getTextSize());
        measurePaint.setTypeface(messageView.getTypeface());
        final Paint.FontMetricsInt metrics = measurePaint.getFontMetricsInt();
        // Align the message and button baselines using the font metrics
        final int topMargin = container.getResources().getDimensionPixelSize(R.dimen.lb_error_under_image_baseline_margin);
        final ViewGroup.MarginLayoutParams messageParams = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        // Ascent is negative. Example: with a 60px baseline margin and an ascent of -20, the top
        // margin becomes 40, which puts the message baseline 60px below the view above it.
        messageParams.topMargin = topMargin + metrics.ascent;
        messageView.setLayoutParams(messageParams);
        final int bottomMargin = container.getResources().getDimensionPixelSize(R.dimen.lb_error_under_message_baseline_margin);
        final ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) actionButton.getLayoutParams();
        // Descent is positive. Example: with 40px and a descent of 8, the top margin is 32, so the
        // button's top sits 40px below the message baseline.
        buttonParams.topMargin = bottomMargin - metrics.descent;
        actionButton.setLayoutParams(buttonParams);
        return root;
    }

    @Override
    public final void onStart() {
        super.onStart();
        setTitle(getResources().getString(R.string.app_name));
        errorFrame.requestFocus();

        // A new manager is built on each start and its listener is pointed here, so billing
        // results reach the most recently started instance.
        billingHelper = new SubscriptionManager(getActivity());
        billingHelper.listener = this;

        if (purchaseState != null && SubscriptionManager.subscriptionSkus.contains(purchaseState)) {
            SubscriptionManager billingHelper = PurchaseFragment.billingHelper;
            final PurchaseListener listener = new PurchaseListener(this);
            billingHelper.billingClient.startConnection(listener);
        }
    }

    public final void onSubscriptionUpdated(int responseCode, final boolean success) {
        // Billing response codes: 0 ok, 1 user canceled, 7 item already owned
        try {
            Activity activity;
            Runnable r;
            // Success needs the flag, a non-null billingHelper and code 0 or 7. The thank-you
            // screen is then swapped in on the calling thread, while every other outcome is posted
            // with runOnUiThread. Example: success true with code 7 shows thanks, but success
            // false with code 7 posts AlreadyOwnedRunnable.
            if (success && billingHelper != null && (responseCode == 0 || responseCode == 7)) {
                messageFragment = new MessageFragment();
                messageFragment.setMessage(getString(R.string.billing_thank_you_premium_desc));
                requireActivity().getSupportFragmentManager().popBackStack();
                FragmentManager childFragmentManager = requireActivity().getSupportFragmentManager();
                childFragmentManager.getClass();
                FragmentTransaction backStackRecord = childFragmentManager.beginTransaction();
                backStackRecord.replace(android.R.id.content, messageFragment, null);
                backStackRecord.addToBackStack(null);
                backStackRecord.commit();
            } else switch (responseCode) {
                case 1:
                    activity = requireActivity();
                    r = new TunerUris(this);
                    activity.runOnUiThread(r);
                    break;
                case 7:
                    activity = requireActivity();
                    r = new AlreadyOwnedRunnable(this);
                    activity.runOnUiThread(r);
                    break;
                default:
                    activity = requireActivity();
                    r = new ErrorMessageRunnable(this, responseCode);
                    activity.runOnUiThread(r);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the billing client's setup result for one PurchaseFragment. The nested runnables
     * reach back to that fragment through this listener's field.
     */
    public static final class PurchaseListener implements BillingClientStateListener {

        private final PurchaseFragment purchaseFragment;
        @Override
        public final void onBillingSetupFinished(BillingResult responseCode) {
            // Any non-zero setup code counts as failure: only the error screen is posted, and no
            // sku query is made.
            if (responseCode.getResponseCode() != 0) {
                try {
                    purchaseFragment.requireActivity().runOnUiThread(new PurchaseErrorRunnable(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The sku is read before purchaseState is overwritten, because the ActionCallback
                // needs the original value.
                final String purchaseState = purchaseFragment.purchaseState;
                purchaseFragment.purchaseState = "process.response";
                try {
                    purchaseFragment.requireActivity().runOnUiThread(new UpdateStatusRunnable(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SubscriptionManager billingHelper = PurchaseFragment.billingHelper;

                final androidx.fragment.app.FragmentActivity activity = purchaseFragment.requireActivity();
                final ActionCallback callback = new ActionCallback(billingHelper, 2, purchaseState, activity);
                // The query asks for details of every listed subscription sku, copied into a new
                // list, not only the chosen one. The chosen sku reaches the callback separately.
                final ArrayList skusList = SubscriptionManager.subscriptionSkus;
                final String skuType = "subs";

                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(new ArrayList<>(skusList));
                params.setType(skuType);
                billingHelper.billingClient.querySkuDetailsAsync(params.build(), callback);
            }
        }

        @Override
        public final void onBillingServiceDisconnected() {
        }

        public PurchaseListener(PurchaseFragment purchaseFragment) {
            this.purchaseFragment = purchaseFragment;
        }

        /**
         * Stores processing_your_transaction in message even when messageView is null, so a later
         * onCreateView still shows it. Any exception is swallowed without logging.
         */
        public static final class UpdateStatusRunnable implements Runnable {
            private final PurchaseListener listener;

            @Override
            public final void run() {
                try {
                    PurchaseFragment purchaseFragment = listener.purchaseFragment;
                    purchaseFragment.message = purchaseFragment.getString(R.string.processing_your_transaction);
                    TextView tv = purchaseFragment.messageView;
                    if (tv != null) {
                        tv.setText(purchaseFragment.message);
                        purchaseFragment.messageView.setVisibility(TextUtils.isEmpty(purchaseFragment.message) ? View.GONE : View.VISIBLE);
                    }
                } catch (Exception ignored) {
                }
            }

            public UpdateStatusRunnable(PurchaseListener listener) {
                this.listener = listener;
            }
        }

        /**
         * Performs the same screen swap as ErrorMessageRunnable, but with the
         * error_processing_your_transaction text and no code. If creating the MessageFragment
         * throws, it returns before touching the back stack.
         */
        public static final class PurchaseErrorRunnable implements Runnable {
            private final PurchaseListener listener;

            @Override
            public final void run() {
                PurchaseFragment purchaseFragment = listener.purchaseFragment;
                try {
                    purchaseFragment.messageFragment = new MessageFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    purchaseFragment.messageFragment.setMessage(purchaseFragment.getString(R.string.error_processing_your_transaction));
                    purchaseFragment.requireActivity().getSupportFragmentManager().popBackStack();
                    FragmentManager backstack = purchaseFragment.requireActivity().getSupportFragmentManager();
                    backstack.getClass();
                    FragmentTransaction transaction = backstack.beginTransaction();
                    transaction.replace(android.R.id.content, purchaseFragment.messageFragment, null);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public PurchaseErrorRunnable(PurchaseListener listener) {
                this.listener = listener;
            }
        }
    }
}
