/*
 * Shows the purchase screen for a subscription and drives the in-app purchasing service through
 * the activity lifecycle. onCreate marks the status as disabled and registers a
 * SubscriptionListener built around a SubscriptionManager, whose data source holds the database.
 * onStart requests product data for every SubscriptionSku. onResume opens the writable database
 * through the SubscriptionDbHelper before asking for user data and purchase updates, and onPause
 * closes that helper. The button handler starts the purchase of the MY_SUBS SKU.
 */
package com.solrorio.tuner.amazon.iap.subscription;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.solrorio.tv.R;

import storage.DatabaseHolder;
import subscription.SubscriptionDbHelper;
import subscription.SubscriptionListener;
import subscription.SubscriptionManager;
import subscription.SubscriptionSku;

import java.util.HashSet;
import java.util.Set;

/**
 * An Activity class that displays the subscription purchase screen
 */

public class SubscriptionMainActivity extends Activity {

    /* Views */
    public Button buyMagazineButton;
    public TextView magazineStatusText;

    /* Handler to update main UI thread */
    public Handler handler;
    /* Data source */
    public SubscriptionManager subscriptionManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.amazon_subscription);

        buyMagazineButton = (Button) findViewById(R.id.buy_magazine_button);
        magazineStatusText = (TextView) findViewById(R.id.is_magazine_enabled);
        magazineStatusText.setText(R.string.subscription_disabled);
        magazineStatusText.setTextColor(Color.GRAY);
        magazineStatusText.setBackgroundColor(Color.WHITE);

        handler = new Handler();
        subscriptionManager = new SubscriptionManager(this);
        SubscriptionListener subscriptionListener = new SubscriptionListener(subscriptionManager);
        // Register the listener that receives the purchasing callbacks
        PurchasingService.registerListener(this.getApplicationContext(), subscriptionListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        DatabaseHolder dataSource = subscriptionManager.dataSource;
        // The data source's helper is cast to SubscriptionDbHelper here and in onPause, so it must
        // be that type for this screen to work.
        dataSource.database = ((SubscriptionDbHelper) dataSource.helper).getWritableDatabase();
        PurchasingService.getUserData();
        // Passing false asks only for updates since the previous call. The responses reach the
        // listener after the database was opened above.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        ((SubscriptionDbHelper) subscriptionManager.dataSource.helper).close();
    }

    @Override
    public final void onStart() {
        super.onStart();

        Set<String> productSkus = new HashSet<>();
        for (SubscriptionSku sku : SubscriptionSku.values()) {
            productSkus.add(sku.getSku());
        }
        // Builds the set from the enum, so a new SubscriptionSku value is queried without any
        // change here.
        PurchasingService.getProductData(productSkus);
    }

    /**
     * Handles "Buy Magazine" button click to make a purchase.
     *
     * @param view the clicked view
     */
    public void onBuyMagazineClick(View view) {
        // Only the MY_SUBS SKU is bought, even though every SKU was queried in onStart.
        PurchasingService.purchase(SubscriptionSku.MY_SUBS.getSku());
    }
}
