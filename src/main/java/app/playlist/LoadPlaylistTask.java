/*
 * Runs on a worker thread started by ProgressFragment.onStart. It checks the server login entered
 * by the user, fetches the live categories, and hands the result back to the UI thread. Every
 * input comes from the fragment's argument bundle and goes into the shared XtreamApiClient
 * instance. Each failure posts ShowLoadErrorRunnable or ShowCategoryErrorRunnable and ends the
 * run. On success the categories are attached to either the pending entry or the stored entry, and
 * NavigateToGroupsRunnable is posted. All screen changes go through runOnUiThread, and
 * getActivity() is checked again after each network call.
 */
package app.playlist;

import android.os.Looper;

import com.solrorio.tuner.model.pojo.PanelLivePojo;

import app.json.XtreamApiClient;

import java.util.ArrayList;
import java.util.Collections;

public final class LoadPlaylistTask implements Runnable {
    /**
     * Gives the task the argument bundle that drives the load. Its errorMessage field carries the
     * validation result to ShowLoadErrorRunnable, and the posted runnables reach the fragment back
     * through this field.
     */
    public final PlaylistSetupFragment3.ProgressFragment fragment;

    public LoadPlaylistTask(final PlaylistSetupFragment3.ProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Looper.prepare() throws if the thread already has a Looper. That cannot happen here,
        // because ProgressFragment.onStart starts a new Thread for each task.
        Looper.prepare();
        int serviceIndex = this.fragment.getArguments().getInt("arg.service.index");
        // ProgressFragment.newInstance always stores 1002 under this key, so 1002 is the only
        // handled case. Any other value falls to default and the task ends without doing anything.
        switch (serviceIndex) {
            case 1002:
                this.fragment.getArguments().getString("arg.db.index");

                // Posted before the network calls so the new guidance text is visible while they
                // run.
                this.fragment.getActivity().runOnUiThread(new SetGuidanceRunnable(this));
                PrefsHelper.getPrefs(this.fragment.getActivity());

                String newXcServerUrl = this.fragment.getArguments().getString("arg.server.index");
                String newXcUsername = this.fragment.getArguments().getString("arg.user.index");
                String newXcPassword = this.fragment.getArguments().getString("arg.pass.index");

                // The client comes from getInstance(), so the URL, username and password set here
                // replace whatever an earlier load left on that shared instance. All three are set
                // before init() is called.
                XtreamApiClient apiClient = XtreamApiClient.getInstance();

                apiClient.setServerUrl( newXcServerUrl );
                apiClient.username = newXcUsername;
                apiClient.password = newXcPassword;

                apiClient.init(this.fragment.getActivity());

                // If validateLogin throws, errorMessage keeps its prior value. That value starts
                // as "Error try again", so the check below still takes the error path.
                try {
                    this.fragment.errorMessage = apiClient.validateLogin();
                } catch(Exception e) {
                    e.printStackTrace();

                }
                // The fragment may be detached while the login call runs. getActivity() then
                // returns null, and the task stops without posting anything.
                if (this.fragment.getActivity() == null) return;
                // Only a result equal to "success", ignoring case, goes on; for example "SUCCESS"
                // passes. A null result or any other text is shown to the user by
                // ShowLoadErrorRunnable.
                if (this.fragment.errorMessage == null || !this.fragment.errorMessage.equalsIgnoreCase("success")) {
                    this.fragment.getActivity().runOnUiThread(new ShowLoadErrorRunnable(this));
                    return;
                }

                ArrayList<PanelLivePojo> allLiveCats = apiClient.getLiveCategories();
                if (this.fragment.getActivity() == null) return;

                // A null or empty category list ends the load on the missing-categories error
                // screen.
                if (null == allLiveCats || allLiveCats.isEmpty()) {
                    this.fragment.getActivity().runOnUiThread(new ShowCategoryErrorRunnable(this));
                    return;
                }
                int i = allLiveCats.size();
                ArrayList categoryList = new ArrayList<String>();

                // Collect distinct category names
                for (i = 0; i < allLiveCats.size(); i++) {
                    // Null names are skipped and repeats are dropped by a contains() scan, so
                    // names keep their first-seen order until the sort below. For example, [News,
                    // null, Sports, News] becomes [News, Sports].
                    if (allLiveCats.get(i).getCategoryName() == null) {
                        continue;
                    } else if (categoryList.contains(allLiveCats.get(i).getCategoryName())) {
                        continue;
                    } else {
                        categoryList.add(allLiveCats.get(i).getCategoryName());
                    }
                }
                // Only the name list is sorted; allLiveCats keeps the order the server returned.
                Collections.sort(categoryList, new CaseInsensitiveComparator());

                // This is -1 for a new entry. For an entry being edited it is that entry's
                // position in PlaylistSetupFragment3.services.
                int serviceLock = this.fragment.getArguments().getInt("arg.idx.index");
                if (serviceLock <= -1) {
                    // A new entry is not saved yet. Its categories wait on pendingService until
                    // GroupSelectionFragment adds it to services and saves.
                    PlaylistSetupFragment3.pendingService.setXcLiveCats(allLiveCats);
                } else {
                    if (PlaylistSetupFragment3.services.get(serviceLock) != null && PlaylistSetupFragment3.services.get(serviceLock).getActiveGroups() != null && PlaylistSetupFragment3.services.get(serviceLock).getXcLiveCats() != null)
                        PlaylistSetupFragment3.services.get(serviceLock).getXcLiveCats().clear();

                    // For a stored entry, the categories are set, the whole list is saved, and
                    // services is reloaded from the store so the static list matches what was
                    // written.
                    PlaylistSetupFragment3.services.get(serviceLock).setXcLiveCats(allLiveCats);
                    PlaylistSetupFragment3.serviceStore.saveServices(PlaylistSetupFragment3.services);
                    PlaylistSetupFragment3.services = PlaylistSetupFragment3.serviceStore.getServices();

                }

                // Argument order matters here: allLiveCats fills the categories slot and the
                // sorted names fill categoryNames.
                Runnable task = new NavigateToGroupsRunnable( this, allLiveCats, categoryList, serviceIndex );
                this.fragment.getActivity().runOnUiThread(task);

                return;

            default:
                break;

        }

    }

}
