/*
 * Decides whether the user is subscribed once the billing client finishes connecting, then stores
 * that decision through SubscriptionManager.saveSubscriptionState. On a successful connection it
 * resets the "ctv.vat" counter, queries owned subscriptions asynchronously and saves the result
 * from the query callback. On any other result it falls back to the stored flag, trusting it only
 * while the counter stays below 7. The manager's subscribed field is cleared at the start of every
 * call and is the value that ends up saved.
 */
package app.billing;

import android.content.Context;

import androidx.activity.z;
import androidx.media3.exoplayer.a0_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.List;

import app.playlist.PrefsHelper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import prefs.PrefsContract;

public final class SubscriptionChecker implements BillingClientStateListener {

  public final SubscriptionManager manager;

  public SubscriptionChecker(SubscriptionManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onBillingSetupFinished(BillingResult billingResult) {

    boolean currentState;
    boolean newState;
    SubscriptionManager manage = manager;
    // Starting from false means every path that finds no verified purchase or usable stored flag
    // saves not subscribed.
    manage.subscribed = false;
    Context contex = manage.context;

    switch (billingResult.getResponseCode()) {
      case 0 -> {
        try {
          // The reset happens before the query, so the counter is 0 even if the query later fails.
          PrefsContract.Editor edit = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
          edit.putInt("ctv.vat", 0);
          edit.apply();
        } catch (Exception e) {
          e.printStackTrace();
        }

        PurchasesResponseListener purchasesResponseListener = (BillingResult result, List<Purchase> purchases) -> {
          // A failed query or a null list saves nothing, so the flag from an earlier run stays in
          // preferences while manage.subscribed stays false.
          if (result.getResponseCode() == 0 && purchases != null) {

            for (Purchase purquery : purchases) {
              if (SubscriptionManager.subscriptionSkus.contains(purquery.getProducts().get(0))) {
                // 1 = purchased
                if (purquery.getPurchaseState() == 1) {
                  try {
                    boolean verifyPurchase =
                        z.m0(
                            SubscriptionManager.licenseKey,
                            purquery.getOriginalJson(),
                            purquery.getSignature());
                    if (!verifyPurchase) {
                      continue;
                    }
                    // Acknowledgement is requested for unacknowledged purchases, but the purchase
                    // counts as subscribed at once, without waiting for that outcome.
                    if (!purquery.isAcknowledged()) {
                      AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
                      paramsBuilder.setPurchaseToken(purquery.getPurchaseToken());
                      AcknowledgePurchaseParams acknowledgePurchaseParams = paramsBuilder.build();

                      manage.billingClient.acknowledgePurchase(
                      acknowledgePurchaseParams, 
                      new a0_2(result));
                    }
                    manage.subscribed = true;
                    // The first verified purchase ends the search; an exception before this point
                    // is printed and the loop tries the next purchase.
                    break;
                  } catch (final Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            }
            // Runs in the query callback after the loop, so it saves true only when a verified
            // purchase was found.
            SubscriptionManager.saveSubscriptionState(manage, manage.subscribed);
          }
        };
        QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
        queryBuilder.setProductType("subs");
        QueryPurchasesParams getpurchch = queryBuilder.build();
        // The query result arrives later on the listener, so this case returns and skips the save
        // at the end of the method.
        manage.billingClient.queryPurchasesAsync(getpurchch, purchasesResponseListener);
        // The state is saved by the query listener.
        return;
      }

        // Code -1 is the billing library's service-disconnected result; this and every case below
        // use the same stored fallback.
        case -1 ->  {
              try {
                currentState = PrefsHelper.getPrefs(contex)
                        .getBoolean("sub.ctv.month", false);
              } catch (final Exception e) {
                  e.printStackTrace();
                 currentState = false;
              } 
              // Example: a stored flag of true with a counter of 3 gives subscribed. A counter of
              // 7 or more gives not subscribed, and the save at the end then clears the stored
              // flag. A stored false or a failed read leaves subscribed false.
              if (currentState) {
                 int n2;
                try {
                   n2 = PrefsHelper.getPrefs(contex)
                    .getInt("ctv.vat", 0);
                } catch (final Exception e) {
                  e.printStackTrace();
                   n2 = 0;
                }
                 newState = n2 < 7;
                 manage.subscribed = newState;
              } 
      }

      case 3 ->  {
              try {
               currentState = PrefsHelper.getPrefs(contex)
                        .getBoolean("sub.ctv.month", false);
              } catch (final Exception e) {
                  e.printStackTrace();
                 currentState = false;
              } 
              if (currentState) {
                 int n2;
                try {
                   n2 = PrefsHelper.getPrefs(contex)
                    .getInt("ctv.vat", 0);
                } catch (final Exception e) {
                  e.printStackTrace();
                   n2 = 0;
                }
                 newState = n2 < 7;
                 manage.subscribed = newState;
              } 
      }

      case 2 ->  {
              try {
                currentState = PrefsHelper.getPrefs(contex)
                        .getBoolean("sub.ctv.month", false);
              } catch (final Exception e) {
                  e.printStackTrace();
                 currentState = false;
              } 
              if (currentState) {
                 int n2;
                try {
                   n2 = PrefsHelper.getPrefs(contex)
                    .getInt("ctv.vat", 0);
                } catch (final Exception e) {
                  e.printStackTrace();
                   n2 = 0;
                }
                 newState = n2 < 7;
                 manage.subscribed = newState;
              } 
      }

      case 5 ->  {
              try {
                currentState = PrefsHelper.getPrefs(contex)
                        .getBoolean("sub.ctv.month", false);
              } catch (final Exception e) {
                  e.printStackTrace();
                 currentState = false;
              } 
              if (currentState) {
                 int n2;
                try {
                   n2 = PrefsHelper.getPrefs(contex)
                    .getInt("ctv.vat", 0);
                } catch (final Exception e) {
                  e.printStackTrace();
                   n2 = 0;
                }
                 newState = n2 < 7;
                 manage.subscribed = newState;
              } 

      }

      default ->  {
              try {
                currentState = PrefsHelper.getPrefs(contex)
                        .getBoolean("sub.ctv.month", false);
              } catch (final Exception e) {
                  e.printStackTrace();
                 currentState = false;
              } 
              if (currentState) {
                 int n2;
                try {
                   n2 = PrefsHelper.getPrefs(contex)
                    .getInt("ctv.vat", 0);
                } catch (final Exception e) {
                  e.printStackTrace();
                   n2 = 0;
                }
                 newState = n2 < 7;
                 manage.subscribed = newState;
              }
      }
    }
    // Reached by every case except 0; arrow cases do not fall through.
    SubscriptionManager.saveSubscriptionState(manage, manage.subscribed);
  }

  @Override
  public final void onBillingServiceDisconnected() {}
}
