/*
 * Background task that fills a CategoriesFragment with series categories from the PortalClient
 * singleton. It may first reconnect the portal, posting an authorization error to the UI thread if
 * that fails. It then converts each portal category into a simple Movie entry, posts a service
 * error if none were produced, adds the entries to the fragment's adapter and starts its entrance
 * transition. The error paths only post dialogs and do not stop the run.
 */
package app.vod.series;

import android.text.TextUtils;

import app.json.PortalClient;
import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.vod.model.VodMovieFactory;

import java.util.ArrayList;

public final class SeriesCategoryLoader implements Runnable {
    public final CategoriesFragment fragment;

    public SeriesCategoryLoader(CategoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ErrorFragment errorDialog = CategoriesFragment.errorDialog;
        CategoriesFragment categoriesFragment = this.fragment;
        ArrayList categories = new ArrayList<>();
        PortalClient portalClient = PortalClient.getInstance();
        // A reconnect is attempted only when a client exists, getTimeSinceLastRequest() is above
        // 1, and no watchdog events are pending.
        if (portalClient != null && portalClient.getTimeSinceLastRequest() > 1 && TextUtils.isEmpty(portalClient.getWatchdogEvents())) {
            int portalServiceId = PrefsHelper.getSettingsValue(categoriesFragment.getActivity());
            // The service id comes from the stored settings. A false result posts the MACSER12
            // dialog, but loading carries on with whatever categories the client holds.
            if (!PortalClient.connectService(categoriesFragment.getActivity(), portalClient, portalServiceId, null)) {
                categoriesFragment.getActivity().runOnUiThread(new AuthErrorFragmentTask(categoriesFragment));
            }
        }
        ArrayList<TunerModels.Category> portalCategories = portalClient.getCategories();
        if (portalCategories != null) {
            for (TunerModels.Category category : portalCategories) {
                // Each category becomes a Movie that keeps the title and id, is typed "Series
                // Category" and is tagged "MACPORTAL"; the other fields are empty or null.
                categories.add(VodMovieFactory.createSimpleMovie(category.title, "", "Series Category", category.id, "", null, null, "MACPORTAL"));
            }
        }
        // True only for an empty list. The MACSER03 dialog is posted and execution continues into
        // the loop below, which then adds nothing.
        if (categories.size() <= 0) {
            categoriesFragment.getActivity().runOnUiThread(new ServiceErrorFragmentTask(categoriesFragment));
        }
        // Starts at index 1, so the first converted category is never added: three categories put
        // two entries in the adapter.
        for (int i = 1; i < categories.size(); i++) {
            categoriesFragment.categoryAdapter.add(categories.get(i));
        }
        // Reached on both the success and the error paths, so the transition starts even when an
        // error dialog has been posted.
        categoriesFragment.startEntranceTransition();
    }
}
