/*
 * Shows the purchase screen for a lifetime entitlement and drives the in-app purchasing service
 * through the activity lifecycle. onCreate marks the status as disabled, disables the buy button,
 * and registers an EntitlementListener built around an EntitlementManager, whose data source the
 * other callbacks use. onStart requests product data for every EntitlementSku. onResume opens the
 * writable database before asking for user data and purchase updates, and onPause closes the
 * helper again. The button handler starts the purchase of the LIFE_TIME SKU.
 */
package com.solrorio.tuner.amazon.iap.entitlement;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.solrorio.tv.R;

import entitlement.EntitlementListener;
import entitlement.EntitlementManager;
import entitlement.EntitlementSku;

import storage.DatabaseHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * An Activity class that displays the entitlement purchase screen
 */

public class EntitlementMainActivity extends Activity {

    /* Views */
    public Button buyLevel2Button;
    public TextView level2StatusText;

    /* Handler to update main UI thread */
    public Handler handler;
    /* Data source */
    public EntitlementManager entitlementManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.amazon_entitlement);

        buyLevel2Button = (Button) findViewById(R.id.buy_level2_button);
        level2StatusText = (TextView) findViewById(R.id.is_level2_enabled);
        level2StatusText.setText(R.string.level2_disabled);
        level2StatusText.setTextColor(Color.GRAY);
        level2StatusText.setBackgroundColor(Color.WHITE);
        // The button starts disabled, and this class never enables it itself.
        buyLevel2Button.setEnabled(false);

        handler = new Handler();
        entitlementManager = new EntitlementManager(this);
        EntitlementListener entitlementListener = new EntitlementListener(entitlementManager);
        // Register the listener that receives the purchasing callbacks
        PurchasingService.registerListener(this.getApplicationContext(), entitlementListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        DatabaseHolder dataSource = entitlementManager.dataSource;
        // Opened before the requests below so the database is ready when their responses reach the
        // listener. onPause closes the helper, so this must happen again on every resume.
        dataSource.database = dataSource.helper.getWritableDatabase();
        PurchasingService.getUserData();
        // Passing false asks only for updates since the previous call, not the full purchase
        // history.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        entitlementManager.dataSource.helper.close();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Set<String> productSkus = new HashSet<>();
        for (EntitlementSku sku : EntitlementSku.values()) {
            productSkus.add(sku.getSku());
        }
        // Builds the set from the enum, so a new EntitlementSku value is queried without any
        // change here.
        PurchasingService.getProductData(productSkus);
    }

    /**
     * Handles "Buy Level 2" button click to make a purchase.
     *
     * @param view the clicked view
     */
    public void onBuyAccessToLevel2Click(View view) {
        // Only the LIFE_TIME SKU is bought, even though onStart queried every SKU.
        PurchasingService.purchase(EntitlementSku.LIFE_TIME.getSku());
    }
}
