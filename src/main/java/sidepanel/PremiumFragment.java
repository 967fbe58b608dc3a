/*
 * Builds the premium side panel: a header row and one action row. The action row's label shows
 * whether a purchase is recorded, and its click opens the billing screen only while none is.
 */
package sidepanel;

import android.content.Intent;

import app.playlist.PrefsHelper;

import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;

/** Premium: what it unlocks and a row that opens the purchase screen. */
public final class PremiumFragment extends BaseSidePanelFragment {

    @Override
    public String getTitle() {
        return getString(R.string.options_item_unlock_premium);
    }

    @Override
    public ArrayList buildItems() {
        ArrayList items = new ArrayList();
        items.add(new HeaderItem(getString(R.string.billing_premium_feature)));
        boolean purchased = PrefsHelper.isPurchased(getActivity());
        // The label is fixed when the panel is built, so it can lag behind a purchase made
        // afterwards.
        items.add(new BaseRowItem(getString(purchased ? R.string.premium_active : R.string.premium_buy), null) {
            @Override
            public void onClick() {
                // Purchase state is read again at click time, so a purchase finished after the
                // panel was built no longer opens the billing screen.
                if (!PrefsHelper.isPurchased(getActivity())) {
                    startActivity(new Intent(getActivity(), BillingActivity.class));
                }
            }
        });
        return items;
    }
}
