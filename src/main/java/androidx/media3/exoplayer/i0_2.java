/*
 * Fills in the store's SKU details on one of two guided-step purchase screens. The integer a picks
 * the screen: 1 means the target is a ContributeFragment, and any other value means a
 * PremiumFragment. For each returned SKU whose id matches a known product, the code finds the
 * action with the paired id, rewrites its title and description from the SKU and enables it. It
 * then runs a runnable for that position on the UI thread and sets the fragment's ready flag. Once
 * the list is done, a fragment whose flag is still false is told to show its buy error.
 */
package androidx.media3.exoplayer;

import android.text.TextUtils;

import androidx.leanback.widget.GuidedAction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solrorio.tv.R;

import java.util.Iterator;
import java.util.List;

/**
 * Project helper parked in this package: the SKU details callback of the contribute (a = 1) and
 * premium (other a) screens; b is the ContributeFragment or PremiumFragment. A mismatched b fails
 * with ClassCastException. (The library lambdas R8 had merged into this class run from the real
 * libraries.)
 */
public final class i0_2 implements SkuDetailsResponseListener {
    // Selects which target the billing response is applied to.
    public final int a;
    // Callback target; its type depends on the interface being served.
    public final Object b;

    /**
     * Stores kind as the branch selector and target as the fragment. The target is only cast when
     * a response arrives, so a target of the wrong fragment type fails then rather than here.
     */
    public i0_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        // Items are processed only when the response code is zero and the list is non-null. Otherwise the
        // ready flag keeps whatever value it had, and the error shows only if that value is false.
        switch (this.a) {
            // Contribute branch: SKUs ctv.contribute1 to ctv.contribute4 map in order to action
            // ids 201 to 204, and each success sets the fragment's ready field.
            case 1:
                app.playlist.ContributeFragment contributeFragment = (app.playlist.ContributeFragment) this.b;
                if (result.getResponseCode() == 0 && skuDetailsList != null) {
                    Iterator it = skuDetailsList.iterator();
                    while (it.hasNext()) {
                        SkuDetails skuDetails = (SkuDetails) it.next();
                        // A successful match ends with continue, so the later id checks are
                        // skipped. If the action is not found or an exception is swallowed,
                        // control falls through to the remaining checks, which cannot match the
                        // same SKU.
                        if (skuDetails.getSku().equals("ctv.contribute1")) {
                            try {
                                int position = contributeFragment.findActionPositionById(201L);
                                // Only positions of at least 1 pass, so an action that is not
                                // found and an action at index 0 are both left untouched.
                                if (position > 0) {
                                    GuidedAction action = contributeFragment.getActions().get(position);
                                    action.setTitle(skuDetails.getTitle());
                                    // Example: description "Coffee", price "$1.99" and currency
                                    // "USD" give "Coffee\n$1.99 USD".
                                    action.setDescription(skuDetails.getDescription() + "\n" + skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
                                    action.setEnabled(true);
                                    // The runnable gets the fragment and the updated position and
                                    // runs on the activity's UI thread. A null activity would
                                    // throw here, the catch would swallow it, and ready would stay
                                    // unchanged for this SKU.
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.DelayedWidgetCall(contributeFragment, position));
                                    // One filled action is enough to mark the screen ready and
                                    // suppress the error below.
                                    contributeFragment.ready = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails.getSku().equals("ctv.contribute2")) {
                            try {
                                int position = contributeFragment.findActionPositionById(202L);
                                if (position > 0) {
                                    GuidedAction action = contributeFragment.getActions().get(position);
                                    action.setTitle(skuDetails.getTitle());
                                    action.setDescription(skuDetails.getDescription() + "\n" + skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
                                    action.setEnabled(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.SelectItemRunnable(contributeFragment, position));
                                    contributeFragment.ready = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails.getSku().equals("ctv.contribute3")) {
                            try {
                                int position = contributeFragment.findActionPositionById(203L);
                                if (position > 0) {
                                    GuidedAction action = contributeFragment.getActions().get(position);
                                    action.setTitle(skuDetails.getTitle());
                                    action.setDescription(skuDetails.getDescription() + "\n" + skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
                                    action.setEnabled(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.UpdateItemRunnable(contributeFragment, position));
                                    contributeFragment.ready = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // This is the last check in the loop, so it needs no continue.
                        if (skuDetails.getSku().equals("ctv.contribute4")) {
                            try {
                                int position = contributeFragment.findActionPositionById(204L);
                                if (position > 0) {
                                    GuidedAction action = contributeFragment.getActions().get(position);
                                    action.setTitle(skuDetails.getTitle());
                                    action.setDescription(skuDetails.getDescription() + "\n" + skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
                                    action.setEnabled(true);
                                    contributeFragment.getActivity().runOnUiThread(new app.playlist.RefreshItemRunnable(contributeFragment, position));
                                    contributeFragment.ready = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // The error path runs both when the response failed and when it succeeded but no
                // SKU updated an action at a positive index.
                if (!contributeFragment.ready) {
                    contributeFragment.showBuyError();
                    return;
                }
                return;
            // Subscription branch: sub.ctv.month maps to action 193 and sub.ctv.year to 194. This
            // branch sets subscriptionReady instead of a ready field.
            default:
                app.playlist.PremiumFragment premiumFragment = (app.playlist.PremiumFragment) this.b;
                if (result.getResponseCode() == 0 && skuDetailsList != null) {
                    Iterator it2 = skuDetailsList.iterator();
                    while (it2.hasNext()) {
                        SkuDetails skuDetails2 = (SkuDetails) it2.next();
                        // The trial line is added only when the SKU reports a non-empty free-trial
                        // period and the fragment's freeTrialEnabled is set; otherwise it is an
                        // empty string.
                        String freeTrialText = (TextUtils.isEmpty(skuDetails2.getFreeTrialPeriod()) || !premiumFragment.freeTrialEnabled) ? "" : "\n" + premiumFragment.getString(R.string.billing_free_trial_title);
                        // The cancel line is appended to every subscription description, whether
                        // or not a trial applies.
                        String cancelText = "\n" + premiumFragment.getString(R.string.billing_cancel_subscription);
                        if (skuDetails2.getSku().equals("sub.ctv.month")) {
                            try {
                                int position = premiumFragment.findActionPositionById(193L);
                                if (position > 0) {
                                    GuidedAction action = premiumFragment.getActions().get(position);
                                    action.setTitle(skuDetails2.getTitle());
                                    // Example: price "$2.99", currency "USD", month string M and
                                    // no trial give "$2.99 USD / M" followed by a newline and the
                                    // cancel text.
                                    action.setDescription(skuDetails2.getPrice() + " " + skuDetails2.getPriceCurrencyCode() + " / " + premiumFragment.getString(R.string.billing_month) + freeTrialText + cancelText);
                                    action.setEnabled(true);
                                    premiumFragment.requireActivity().runOnUiThread(new app.playlist.RefreshStepTask(premiumFragment, position));
                                    premiumFragment.subscriptionReady = true;
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (skuDetails2.getSku().equals("sub.ctv.year")) {
                            try {
                                int position = premiumFragment.findActionPositionById(194L);
                                if (position > 0) {
                                    GuidedAction action = premiumFragment.getActions().get(position);
                                    action.setTitle(skuDetails2.getTitle());
                                    action.setDescription(skuDetails2.getPrice() + " " + skuDetails2.getPriceCurrencyCode() + " / " + premiumFragment.getString(R.string.billing_year) + freeTrialText + cancelText);
                                    action.setEnabled(true);
                                    // Unlike the month action, the UI post has its own try here. A
                                    // failure is printed and subscriptionReady is still set,
                                    // whereas for the month action the same failure skips the
                                    // flag.
                                    try {
                                        premiumFragment.requireActivity().runOnUiThread(new app.playlist.RefreshStepTaskB(premiumFragment, position));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    premiumFragment.subscriptionReady = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // Only subscriptionReady is checked. The premiumReady flag set by j0_2 plays no
                // part in this error.
                if (premiumFragment.subscriptionReady) {
                    return;
                }
                premiumFragment.showBuyError();
                return;
        }
    }
}
