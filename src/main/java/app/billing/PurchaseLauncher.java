package app.billing;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.t_2;

import billingapi.SkuDetailsListener;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;

import java.util.ArrayList;

public final class PurchaseLauncher
        implements SkuDetailsListener {
    public final BillingManager owner;
    public final String sku;
    public final Context context;

    public PurchaseLauncher(BillingManager owner, String sku, t_2 context) {
        this.owner = owner;
        this.sku = sku;
        this.context = context;
    }

    @Override
    public void onSkuDetailsResponse(c_2 billingResult, ArrayList skuDetailsList) {
        int responseCode = billingResult.a;
        if (responseCode == 0 && skuDetailsList != null) {
            for (int i = 0; i < skuDetailsList.size(); i++) {
                if (((SkuDetails) skuDetailsList.get(i)).c().equals(sku)) {
                    b_2.a_2 newBuilder = new b_2.a_2();
                    ArrayList<SkuDetails> arrayList = new ArrayList<>();
                    arrayList.add((SkuDetails) skuDetailsList.get(i));
                    newBuilder.a = arrayList;
                    b_2 billingFlowParams = newBuilder.a();
                    Activity activity = (Activity) context;
                    owner.billingClient.n(activity, billingFlowParams);
                }
            }
        }
    }
}
