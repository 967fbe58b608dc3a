/*
 * Shows the same leanback status screen as PurchaseFragment2, driven by PremiumManager for premium
 * products. onStart stores a fresh PremiumManager in the static premiumBilling and makes this
 * fragment the static PremiumManager.purchaseListener. When productId is in premiumKeys, it starts
 * a billing connection with a PurchaseSetupListener. onPurchaseResult picks one of four Runnable
 * tasks and posts it to the UI thread, and each task swaps this screen for a MessageFragment held
 * in resultFragment.
 */
package app.playlist;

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

import app.billing.PremiumManager;
import com.solrorio.tv.R;

public class PurchaseStatusFragment extends BrandedSupportFragment implements PremiumManager.PremiumListener {

    public ViewGroup errorFrame;
    /**
     * Always true, so only the translucent background colour is used.
     */
    public final boolean translucent = true;
    public CharSequence messageText;
    public TextView messageView;
    public ImageView imageView;
    public Button actionButton;

    /**
     * Static and replaced on every onStart; PurchaseSetupListener reads it from here.
     */
    public static PremiumManager premiumBilling;
    /**
     * Holds the latest result message fragment; each result task overwrites it with a new
     * instance.
     */
    public static MessageFragment resultFragment = new MessageFragment();
    /**
     * Must be set before onStart; null or an id outside premiumKeys means no connection is
     * started.
     */
    public String productId;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.lb_error_fragment, container, false);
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
            // isEmpty(null) is true, so the button stays hidden.
            actionButton.setVisibility(TextUtils.isEmpty(null) ? View.GONE : View.VISIBLE);
            actionButton.requestFocus();
        }
        // Set margins dynamically
        TextView tv = messageView;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(tv.getTextSize());
        p.setTypeface(tv.getTypeface());
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        // Uses the same baseline alignment as PurchaseFragment2: with a 40 px dimension and ascent
        // -30, the message's top margin is 10 px.
        int topMargin = container.getResources().getDimensionPixelSize(R.dimen.lb_error_under_image_baseline_margin) + fm.ascent;
        ViewGroup.MarginLayoutParams lp;
        lp = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        lp.topMargin = topMargin;
        messageView.setLayoutParams(lp);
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
        premiumBilling =  new PremiumManager(getActivity());
        // The listener is static, so results go to the most recently started instance.
        PremiumManager.purchaseListener = this;
        if (productId != null && PremiumManager.premiumKeys.contains(productId)) {
            // PurchaseSetupListener receives this fragment so that its tasks can update or replace
            // this screen.
            premiumBilling.billingClient.startConnection(new PurchaseSetupListener(this));
        }
    }

    @Override
    public final void onPurchaseResult(int errorCode, boolean billingResponse) {
        // Worked cases: (0, true) with premiumBilling set posts ThankYouTask2, (7, false) posts
        // PremiumThankYouTask, (1, either) posts CanceledTask, and (0, false) posts ErrorCodeTask
        // with 0.
        if (billingResponse) {
            if (premiumBilling != null && (errorCode == 0 || errorCode == 7)) {
                try {
                    requireActivity().runOnUiThread(new ThankYouTask2(this));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
        // requireActivity throws once the fragment is detached; that is caught here and no task is
        // posted.
        try {
            if (errorCode == 1) {
                requireActivity().runOnUiThread(new CanceledTask(this));
            } else if (errorCode == 7) {
                requireActivity().runOnUiThread(new PremiumThankYouTask(this));
            } else {
                requireActivity().runOnUiThread(new ErrorCodeTask(this, errorCode));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
