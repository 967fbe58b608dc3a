package app.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.activity.z;

import app.dispatch.CompositeCallback;
import app.playlist.PrefsHelper;
import app.playlist.PurchaseFragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.ArrayList;
import java.util.List;

import playbilling.AcknowledgeParams;
import playbilling.PurchaseUpdateListener;

import prefs.PrefsContract;

public final class PurchaseUpdateHandler implements PurchaseUpdateListener {
   
    public final SubscriptionManager manager;
	  public final Context context;

    public PurchaseUpdateHandler(SubscriptionManager manager, ContextWrapper context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void onPurchasesUpdated(c_2 billingResult, List<Purchase> purchases) {
      SubscriptionManager manage = manager;
      Context contex = context;
		  if (billingResult.a == 0) {
			if (purchases != null) {
        for (Purchase purquery : purchases) {
          ArrayList arrayList =  SubscriptionManager.subscriptionSkus;
          List c2 = purquery.c();  
          if (arrayList.contains(c2.get(0))) {
            // 1 = purchased
            if (purquery.a() == 1) {                
				      try {
                    boolean verifyPurchase = z.m0(SubscriptionManager.licenseKey, purquery.a, purquery.b);
                    if (!verifyPurchase) {
                        continue;
                    }
                        if (purquery.d()) {
                          PrefsContract.Editor ec = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          ec.putBoolean("sub.ctv.month", true);
                          ec.apply();
                          PrefsContract.Editor edt = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          edt.putInt("ctv.vat", 0);
                          edt.apply();
                          if (manage.listener != null) {
                            ((PurchaseFragment) manage.listener).showPurchaseResult(billingResult.a, true);
                          }
                          continue;
                        }
                        if (!purquery.d()) {
                          AcknowledgeParams.Builder paramsBuilder = new AcknowledgeParams.Builder();
                          paramsBuilder.purchaseToken = purquery.b();
                          AcknowledgeParams acknowledgePurchaseParams = paramsBuilder.build();
                          manage.billingClient.j(acknowledgePurchaseParams, new SubscriptionAcknowledger(this, billingResult, context));
                        }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
							
            }
          }
				}
      }
		}  else if (billingResult.a == 1) {
            if (manage.listener != null) {
                ((PurchaseFragment) manage.listener).showPurchaseResult(billingResult.a, false);
            }
        } else if (billingResult.a == 7) {
            if (purchases != null) {
        for (Purchase purquery : purchases) {
          ArrayList arrayList =  SubscriptionManager.subscriptionSkus;
          List c2 = purquery.c();  
          if (arrayList.contains(c2.get(0))) {
            // 1 = purchased
            if (purquery.a() == 1) {                
				      try {
                    boolean verifyPurchase = z.m0(SubscriptionManager.licenseKey, purquery.a, purquery.b);
                    if (!verifyPurchase) {
                        continue;
                    }
                        if (purquery.d()) {
                          PrefsContract.Editor ed = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          ed.putBoolean("sub.ctv.month", true);
                          ed.apply();
                          PrefsContract.Editor edi = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();
                          edi.putInt("ctv.vat", 0);
                          edi.apply();
                          if (manage.listener != null) {
                            ((PurchaseFragment) manage.listener).showPurchaseResult(billingResult.a, true);
                          }
                          continue;
                        }
                        if (!purquery.d()) {
                          AcknowledgeParams.Builder paramsBuilder = new AcknowledgeParams.Builder();
                          paramsBuilder.purchaseToken = purquery.b();
                          AcknowledgeParams acknowledgePurchaseParams = paramsBuilder.build();
                          manage.billingClient.j(acknowledgePurchaseParams,  new CompositeCallback(this, billingResult, context));
                        }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
							
            }
          }
				}
      }
        } else {
             if (manage.listener != null) {
                ((PurchaseFragment) manage.listener).showPurchaseResult(billingResult.a, false);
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
