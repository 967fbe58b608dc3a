package app.billing;

import android.app.Activity;
import android.content.Context;

import billingapi.SkuDetailsListener;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient;

import java.util.ArrayList;

public final class SkuDetailsHandler implements SkuDetailsListener, Continuation {
    public final Object owner;
    public final Object sku;
    public final Object context;

    public SkuDetailsHandler(Object owner, Object sku, Object context) {
        this.owner = owner;
        this.sku = sku;
        this.context = context;
    }

    @Override
    public Object then(Task paramTask) {
        return ConfigRealtimeHttpClient.b(
                (ConfigRealtimeHttpClient) owner,
                (Task) sku,
                (Task) context,
                paramTask
        );
    }

    @Override
    public void onSkuDetailsResponse(c_2 billingResult, ArrayList skuDetailsList) {
        PremiumManager pm = (PremiumManager) owner;
        String s = (String) sku;
        Context c = (Context) context;
        
        int responseCode = billingResult.a;
        if (responseCode == 0 && skuDetailsList != null) {
            for (int i = 0; i < skuDetailsList.size(); i++) {
                if (((SkuDetails) skuDetailsList.get(i)).c().equals(s)) {
                    b_2.a_2 newBuilder = new b_2.a_2();
                    ArrayList<SkuDetails> arrayList = new ArrayList<>();
                    arrayList.add((SkuDetails) skuDetailsList.get(i));
                    newBuilder.a = arrayList;
                    b_2 billingFlowParams = newBuilder.a();
                    Activity activity = (Activity) c;
                    pm.billingClient.n(activity, billingFlowParams);
                }
            }
        }
    }
}
