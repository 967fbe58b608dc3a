/*
 * Receives purchase updates from the billing client that SubscriptionManager builds, and turns
 * them into stored subscription state and listener callbacks. For an OK or already-owned result it
 * walks the purchases. It keeps those whose first product id is in
 * SubscriptionManager.subscriptionSkus, whose state is purchased, and that pass z.m0 with the
 * static licenseKey. Each kept purchase is then either recorded in preferences (if already
 * acknowledged) or sent for acknowledgement. Any other result only notifies the manager's listener
 * with false. The manager must be constructed first, since its constructor fills licenseKey and
 * registers this handler.
 */
package app.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.activity.z;

import app.dispatch.CompositeCallback;
import app.playlist.PrefsHelper;
import app.playlist.PurchaseFragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import prefs.PrefsContract;

public final class PurchaseUpdateHandler implements PurchasesUpdatedListener {
   
    public final SubscriptionManager manager;
	  public final Context context;

    public PurchaseUpdateHandler(SubscriptionManager manager, ContextWrapper context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
      SubscriptionManager manage = manager;
      Context contex = context;
		  // Response code 0 is the billing library's OK result; 1 and 7 below are user-cancelled
		  // and item-already-owned.
		  if (billingResult.getResponseCode() == 0) {
			if (purchases != null) {
        for (Purchase purquery : purchases) {
          ArrayList arrayList =  SubscriptionManager.subscriptionSkus;
          List c2 = purquery.getProducts();  
          // Only the first product of each purchase is compared, so a purchase is kept when its
          // first id is one of the subscription ids.
          if (arrayList.contains(c2.get(0))) {
            // 1 = purchased
            if (purquery.getPurchaseState() == 1) {                
				      try {
                    // A false result skips this purchase without touching preferences or notifying
                    // anyone; exceptions from here on are printed and the loop moves to the next
                    // purchase.
                    boolean verifyPurchase = z.m0(SubscriptionManager.licenseKey, purquery.getOriginalJson(), purquery.getSignature());
                    if (!verifyPurchase) {
                        continue;
                    }
                        if (purquery.isAcknowledged()) {
                          // An acknowledged purchase sets the subscription flag to true and resets
                          // the "ctv.vat" counter to 0, which SubscriptionChecker compares against
                          // 7 when billing is unavailable; the two edits are applied separately.
                          PrefsContract.Editor ec = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          ec.putBoolean("sub.ctv.month", true);
                          ec.apply();
                          PrefsContract.Editor edt = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          edt.putInt("ctv.vat", 0);
                          edt.apply();
                          // The listener is cast to PurchaseFragment and told the response code
                          // and true; a null listener just skips the notification.
                          if (manage.listener != null) {
                            ((PurchaseFragment) manage.listener).onSubscriptionUpdated(billingResult.getResponseCode(), true);
                          }
                          continue;
                        }
                        // Unacknowledged purchases write no preferences here; acknowledgement is
                        // requested with the purchase token, and SubscriptionAcknowledger receives
                        // this handler, the original result and the context to act on the outcome.
                        if (!purquery.isAcknowledged()) {
                          AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
                          paramsBuilder.setPurchaseToken(purquery.getPurchaseToken());
                          AcknowledgePurchaseParams acknowledgePurchaseParams = paramsBuilder.build();
                          manage.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new SubscriptionAcknowledger(this, billingResult, context));
                        }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
							
            }
          }
				}
      }
		}  else if (billingResult.getResponseCode() == 1) {
            // A cancelled flow reports code 1 with false and leaves preferences unchanged.
            if (manage.listener != null) {
                ((PurchaseFragment) manage.listener).onSubscriptionUpdated(billingResult.getResponseCode(), false);
            }
        } else if (billingResult.getResponseCode() == 7) {
            // Already-owned results repeat the OK handling, except that the listener is told code
            // 7 and acknowledgement outcomes go to CompositeCallback.
            if (purchases != null) {
        for (Purchase purquery : purchases) {
          ArrayList arrayList =  SubscriptionManager.subscriptionSkus;
          List c2 = purquery.getProducts();  
          if (arrayList.contains(c2.get(0))) {
            // 1 = purchased
            if (purquery.getPurchaseState() == 1) {                
				      try {
                    boolean verifyPurchase = z.m0(SubscriptionManager.licenseKey, purquery.getOriginalJson(), purquery.getSignature());
                    if (!verifyPurchase) {
                        continue;
                    }
                        if (purquery.isAcknowledged()) {
                          PrefsContract.Editor ed = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          ed.putBoolean("sub.ctv.month", true);
                          ed.apply();
                          PrefsContract.Editor edi = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          edi.putInt("ctv.vat", 0);
                          edi.apply();
                          if (manage.listener != null) {
                            ((PurchaseFragment) manage.listener).onSubscriptionUpdated(billingResult.getResponseCode(), true);
                          }
                          continue;
                        }
                        if (!purquery.isAcknowledged()) {
                          AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
                          paramsBuilder.setPurchaseToken(purquery.getPurchaseToken());
                          AcknowledgePurchaseParams acknowledgePurchaseParams = paramsBuilder.build();
                          manage.billingClient.acknowledgePurchase(acknowledgePurchaseParams,  new CompositeCallback(this, billingResult, context));
                        }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
							
            }
          }
				}
      }
        } else {
             // Every other code is passed through to the listener as not subscribed, with
             // preferences untouched.
             if (manage.listener != null) {
                ((PurchaseFragment) manage.listener).onSubscriptionUpdated(billingResult.getResponseCode(), false);
            }
        }
    try {
      boolean verified = PrefsHelper.getPrefs(contex)
        .getBoolean("sub.ctv.month", false);
    } catch (final Exception e) {
        e.printStackTrace();
    } 
  }
}
