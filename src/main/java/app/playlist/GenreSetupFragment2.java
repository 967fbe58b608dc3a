/*
 * Lets the user tie the channels of one saved IPTV service to genres on a TV guided-step screen,
 * and then save the result. onCreate finds the service named in the arguments and parses its
 * lineup JSON into the static lineups list. buildGenreRows then counts channels per genre and
 * shows one row per genre. Clicking a row opens GenreDetailFragment, which edits each lineup's
 * comma-separated Group in place and can preview the focused channel through PreviewLoader. All
 * state lives in static fields, so both steps read and change the same list. Save, from either
 * step, stores the service's active groups and uploads the edited lineups.
 */
package app.playlist;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import androidx.media3.common.Player;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.iptv.JellyfinClient;
import com.solrorio.tuner.util.IptvServiceLoader;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.GenreCatalog;
import com.solrorio.tv.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Genre rows use action ids from 300, channel rows in the detail step use ids from 500.
public class GenreSetupFragment2 extends GuidedStepSupportFragment {
    /**
     * Created in onCreate only when a service name was passed, and used by both Save paths to
     * reload and store services.
     */
    public static IptvServiceLoader serviceStore;
    /**
     * serviceType and serviceName come from the fragment arguments, and a stored service matches
     * only when both are equal.
     */
    public static int serviceType;
    public static String serviceName;
    public static String[] genreNames;
    /**
     * The last service in the loaded list that matches serviceType and serviceName. It is assigned
     * only on a match, so without one it keeps whatever value it already held.
     */
    public static IptvService selectedService;
    /**
     * The working copy of the service's channels. Group edits made in either step stay in memory
     * here until a Save uploads the list as JSON.
     */
    public static List<TunerModels.JellyfinLineup> lineups;
    public static JellyfinClient playlistLoader;
    public static ArrayList<IptvService> services;
    /**
     * Static, so the Preview checkbox state outlasts a single instance of this screen. The detail
     * step reads it each time a row gains focus.
     */
    public static boolean previewEnabled;
    /**
     * Maps each Group entry to the number of channels that carry it. buildGenreRows and
     * recountGenres rewrite it, and both Save paths use it to decide which genres become active
     * groups.
     */
    public static final HashMap<String, Integer> genreCounts;

    static {
        GenreSetupFragment2.services = new ArrayList<>();
        GenreSetupFragment2.lineups = new ArrayList<>();
        GenreSetupFragment2.previewEnabled = true;
        genreCounts = new HashMap<>();
        new ArrayList<>();
    }

    @Override
    public final void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        if (id >= 300L) {
            String[] names = GenreSetupFragment2.genreNames;
            // Genre rows are numbered i + 300 starting from genreNames index 1. For example, id
            // 302 gives genreId 2 and the genre genreNames[2], and index 0 never has a row.
            int genreId = (int) id - 300;
            String genre = names[genreId];
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    GenreDetailFragment detail = new GenreDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("genreId", genreId);
                    bundle.putString("genre", GenreSetupFragment2.genreNames[((int) action.getId()) - 300]);
                    detail.setArguments(bundle);
                    // add pushes the detail step onto the back stack, so popBackStack in the
                    // detail step returns to this screen.
                    GuidedStepSupportFragment.add(GenreSetupFragment2.this.requireActivity().getSupportFragmentManager(), detail);
                }
            });
        } else if (id == 9L) {
            // activeGroups starts with the service's first existing active group. Every catalogue
            // genre that has at least one channel is then appended after it.
            ArrayList<String> activeGroups = new ArrayList<>();
            GenreSetupFragment2.genreNames = GenreCatalog.loadGenres(this.getActivity());
            // Services are reloaded from storage before editing, so the saved list is built on the
            // stored state rather than the one loaded in onCreate.
            int size = (GenreSetupFragment2.services = GenreSetupFragment2.serviceStore.loadServices()).size();
            // Ends as the position of the last matching service, or -1 when none matches, and is
            // handed to the completion handler.
            int index = -1;
            if (size > 0) {
                for (int i = 0; i < GenreSetupFragment2.services.size(); ++i) {
                    if (GenreSetupFragment2.services.get(i).getServiceType() == GenreSetupFragment2.serviceType && GenreSetupFragment2.services.get(i).getServiceName().equals(GenreSetupFragment2.serviceName)) {
                        try {
                            // If the service has no active groups, get(0) throws. The exception is
                            // logged and the list starts empty.
                            activeGroups.add((String) GenreSetupFragment2.services.get(i).getActiveGroups().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Example: first active group "News" and counts {News=3, Sports=2, Kids=0}
                        // give ["News","Sports"]. News is not repeated because of the contains
                        // check, and Kids is left out because its count is zero.
                        for (int j = 1; j < GenreSetupFragment2.genreNames.length; ++j) {
                            GenreCatalog.registerGenre(GenreSetupFragment2.genreNames[j]);
                            if (GenreSetupFragment2.genreCounts.get(GenreSetupFragment2.genreNames[j]) != null
                                    && GenreSetupFragment2.genreCounts.get(GenreSetupFragment2.genreNames[j]).intValue() > 0
                                    && !activeGroups.contains(GenreSetupFragment2.genreNames[j])) {
                                activeGroups.add(GenreSetupFragment2.genreNames[j]);
                            }
                        }

                        try {
                            GenreSetupFragment2.services.get(i).setActiveGroups(activeGroups);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        index = i;
                    }
                }
                // Services are stored only when at least one was loaded, but the lineup upload
                // below runs in every case.
                GenreSetupFragment2.serviceStore.saveServices(GenreSetupFragment2.services);
            }

            try {
                Gson gson = new Gson();
                // A separate final copy is needed because index is reassigned in the loop and the
                // anonymous handler can only capture an effectively final value.
                int savedIndex = index;
                // The lineups, with their current Group edits, are sent as JSON. DialogShowTaskB
                // runs on the UI thread only after the completion callback. Any exception,
                // including a null playlistLoader, is logged and nothing is posted.
                GenreSetupFragment2.playlistLoader.downloadMaster(gson.toJson(GenreSetupFragment2.lineups), new ListingHandler(GenreSetupFragment2.this, savedIndex) {
                    @Override
                    public final void onComplete() {
                        GenreSetupFragment2.this.getActivity().runOnUiThread(new DialogShowTaskB(this));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == 1L) {
            // Cancel leaves without saving anything to storage. Group edits already made remain in
            // the static lineups list.
            this.requireActivity().getSupportFragmentManager().popBackStack();
        } else if (id == 92L) {
            // Stores the checkbox state. The detail step reads previewEnabled on every focus.
            GenreSetupFragment2.previewEnabled = action.isChecked();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.getActivity().getWindow().addFlags(128);
        PrefsHelper.init(this.getActivity());
        try {
            // Without arguments this throws, the exception is logged, and serviceType and
            // serviceName keep their earlier static values.
            GenreSetupFragment2.serviceType = this.getArguments().getInt("arg.servicetype");
            GenreSetupFragment2.serviceName = this.getArguments().getString("arg.servicename");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no service name, nothing is loaded and the rows are built from whatever static
        // state already exists.
        if (!TextUtils.isEmpty(GenreSetupFragment2.serviceName)) {
            try {
                GenreSetupFragment2.serviceStore = new IptvServiceLoader(this.getActivity());
                GenreSetupFragment2.services = GenreSetupFragment2.serviceStore.loadServices();
                if (GenreSetupFragment2.services.size() > 0) {
                    // The loop does not stop at a match, so the last matching entry becomes
                    // selectedService.
                    for (int i = 0; i < GenreSetupFragment2.services.size(); ++i) {
                        if (GenreSetupFragment2.services.get(i).getServiceType() == GenreSetupFragment2.serviceType && GenreSetupFragment2.services.get(i).getServiceName().equals(GenreSetupFragment2.serviceName)) {
                            GenreSetupFragment2.selectedService = GenreSetupFragment2.services.get(i);
                        }
                    }
                }

                IptvService service = GenreSetupFragment2.selectedService;
                if (service != null) {
                    String playlistUrl = service.getPlaylistUrl();
                    // The client is kept in a static field because both Save paths upload through
                    // it.
                    JellyfinClient loader = GenreSetupFragment2.playlistLoader = new JellyfinClient(this.getActivity(), playlistUrl);
                    // master starts empty, so a failed read skips parsing and lineups stays empty.
                    GenreSetupFragment2.lineups = new ArrayList<>();
                    String master = "";
                    try {
                        master = loader.readMaster();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(master)) {
                        try {
                            GsonBuilder builder = new GsonBuilder();
                            // These two options only affect writing JSON. Parsing uses the list
                            // type from LineupListType, and a parse failure leaves lineups as the
                            // empty list assigned above.
                            builder.serializeSpecialFloatingPointValues();
                            builder.serializeNulls();
                            GenreSetupFragment2.lineups = builder.create().fromJson(master, new LineupListType().getType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                GenreSetupFragment2 fragment = GenreSetupFragment2.this;
                // Builds the genre rows from the lineups that were just loaded, so each label
                // shows a current count.
                fragment.setActions(GenreSetupFragment2.buildGenreRows(fragment));
                List actions = fragment.getActions();
                fragment.setActions(actions);
            }
        });
    }

    @Override
    public final void onCreateButtonActions(List list, Bundle savedInstanceState) {
        GuidedAction.Builder save = new GuidedAction.Builder(this.getActivity());
        save.id(9L);
        save.enabled(true);
        save.title(this.getString(R.string.save));
        save.clickAction(9L);
        list.add(save.build());
        GuidedAction.Builder cancel = new GuidedAction.Builder(this.getActivity());
        cancel.id(1L);
        cancel.enabled(true);
        cancel.title(this.getString(R.string.cancel));
        cancel.clickAction(1L);
        list.add(cancel.build());
        // Preview is a checkbox with id 92 that starts from the stored previewEnabled value.
        // onGuidedActionClicked reads its new state through isChecked.
        GuidedAction.Builder preview = new GuidedAction.Builder(null);
        preview.id(92L);
        preview.title("Preview");
        preview.checkSetId(-1);
        preview.checked(GenreSetupFragment2.previewEnabled);
        list.add(preview.build());
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(this.getString(R.string.setup_set_genres), this.getString(R.string.setup_set_genres_desc), null, null);
    }

    @Override
    public final void onCreateActions(List list, Bundle savedInstanceState) {
    }

    // Counts the channels per genre and builds one row per genre.
    public static ArrayList buildGenreRows(GenreSetupFragment2 fragment) {
        ArrayList rows = new ArrayList<>();
        PrefsHelper.init(fragment.getActivity());
        // counts is the shared static map, so the counts computed here are the ones the outer Save
        // reads later.
        HashMap<String, Integer> counts = GenreSetupFragment2.genreCounts;
        if (GenreSetupFragment2.selectedService != null) {
            GenreSetupFragment2.lineups.size();
            if (GenreSetupFragment2.lineups != null && GenreSetupFragment2.lineups.size() > 0) {
                // The map is cleared only when a service is selected and lineups is non-empty.
                // Otherwise the previous counts stay in place and are shown.
                counts.clear();
                for (int i = 0; i < GenreSetupFragment2.lineups.size(); ++i) {
                    String channelNumber = GenreSetupFragment2.lineups.get(i).ChannelNumber;
                    String channelName = GenreSetupFragment2.lineups.get(i).ChannelName;
                    String url = GenreSetupFragment2.lineups.get(i).URL;
                    if (GenreSetupFragment2.lineups.get(i) != null && GenreSetupFragment2.lineups.get(i).ChannelName != null) {
                        String name = GenreSetupFragment2.lineups.get(i).ChannelName;
                        String group = GenreSetupFragment2.lineups.get(i).Group;
                        if (!TextUtils.isEmpty(group)) {
                            try {
                                // Each comma-separated entry adds one for the channel that carries
                                // it, so "News,Sports" adds one to News and one to Sports. Entries
                                // are not trimmed, so " Sports" is counted under its own key.
                                String[] groups = group.split(",");
                                if (groups != null && groups.length > 0) {
                                    for (int j = 0; j < groups.length; ++j) {
                                        if (counts.containsKey(groups[j])) {
                                            counts.put(groups[j], counts.get(groups[j]).intValue() + 1);
                                        } else {
                                            counts.put(groups[j], 1);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The genre catalogue is reloaded on every build, and every name from index 1 on is
        // registered and given a row, even when its count is zero.
        GenreSetupFragment2.genreNames = GenreCatalog.loadGenres(fragment.getActivity());
        for (int i = 1; i < GenreSetupFragment2.genreNames.length; ++i) {
            GenreCatalog.registerGenre(GenreSetupFragment2.genreNames[i]);
            int count;
            // A genre that is missing from counts, or has a count of zero, is shown as 0.
            if (counts.get(GenreSetupFragment2.genreNames[i]) != null && counts.get(GenreSetupFragment2.genreNames[i]).intValue() > 0) {
                count = counts.get(GenreSetupFragment2.genreNames[i]).intValue();
            } else {
                count = 0;
            }

            FragmentActivity activity = fragment.getActivity();
            // Example label: "News ( 3 ) " for three channels whose Group contains News.
            String label = GenreSetupFragment2.genreNames[i] + " ( " + count + " ) ";
            GuidedAction.Builder builder = new GuidedAction.Builder(activity);
            // Uses the same offset of 300 that onGuidedActionClicked subtracts to find the genre.
            builder.id(i + 300);
            builder.title(label);
            builder.description(null);
            builder.multilineDescription(true);
            builder.hasNext(true);
            builder.enabled(true);
            builder.editable(false);
            rows.add(builder.build());
        }

        return rows;
    }

    @Override
    public final long onGuidedActionEditedAndProceed(GuidedAction action) {
        long id = action.getId();
        // ACTION_ID_CURRENT keeps focus on the edited action.
        return GuidedAction.ACTION_ID_CURRENT;
    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final boolean onSubGuidedActionClicked(GuidedAction action) {
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // serviceType and serviceName are static and shared by every instance, so they are
            // re-read from this instance's arguments on each resume.
            GenreSetupFragment2.serviceType = this.getArguments().getInt("arg.servicetype");
            GenreSetupFragment2.serviceName = this.getArguments().getString("arg.servicename");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recounts from the current lineups, so the counts shown include any Group edits already
        // made in the detail step.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                GenreSetupFragment2 fragment = GenreSetupFragment2.this;
                fragment.setActions(GenreSetupFragment2.buildGenreRows(fragment));
                List actions = fragment.getActions();
                fragment.setActions(actions);
            }
        });
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Lists channels with a check that shows whether each one belongs to genreName. Checking or
     * unchecking rewrites that lineup's Group in the shared list, and focusing a row can start a
     * delayed preview.
     */
    public static class GenreDetailFragment extends GuidedStepSupportFragment {
        public static final int defaultValue = 0;
        /**
         * Created with the looper of the constructing thread, which is the UI thread in
         * onGuidedActionClicked. It is used to delay and cancel previews.
         */
        public final Handler handler;
        /**
         * Starts empty and is filled from the "genre" argument in onStart. Every check, removal
         * and count in this step compares Group entries against it.
         */
        public String genreName;
        public DefaultRenderersFactory renderersFactory;
        /**
         * Kept as a single instance, so removeCallbacks can cancel whichever preview is still
         * pending.
         */
        public final PreviewLoader previewRunnable;
        /**
         * Set when a channel gains focus and cleared on stop and by PreviewPlayerSetup, which
         * builds a player only while this is non-null.
         */
        public String previewUrl;
        public DefaultTrackSelector.Parameters trackSelectorParameters;
        public DefaultTrackSelector trackSelector;
        public PlayerView playerView;
        public ExoPlayer player;

        public GenreDetailFragment() {
            this.genreName = "";
            this.handler = new Handler();
            this.previewRunnable = new PreviewLoader(this);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            long id = action.getId();
            Handler handler = this.handler;
            PreviewLoader previewRunnable = this.previewRunnable;
            // Deselect All cancels any pending preview and releases the player before removing
            // genreName from every channel. Each comma-separated entry equal to genreName is
            // removed. For example, "News,Sports" loses Sports and becomes "News".
            if (id == 3L) {
                handler.removeCallbacks(previewRunnable);
                getActivity().runOnUiThread(new PlayerReleaseTask(this));
                List<TunerModels.JellyfinLineup> lineupList = GenreSetupFragment2.lineups;
                if (lineupList != null && lineupList.size() > 0) {
                    for (int i = 0; i < GenreSetupFragment2.lineups.size(); ++i) {
                        if (GenreSetupFragment2.lineups.get(i) != null && GenreSetupFragment2.lineups.get(i).Group != null
                                && !TextUtils.isEmpty(GenreSetupFragment2.lineups.get(i).Group)) {
                            GenreSetupFragment2.lineups.get(i).Group = removeGroup(GenreSetupFragment2.lineups.get(i).Group, this.genreName);
                            String group = GenreSetupFragment2.lineups.get(i).Group;
                        }
                    }
                }
                // Deselect All returns without saving. The removals stay only in the in-memory
                // lineups until a Save runs.
                this.requireActivity().getSupportFragmentManager().popBackStack();
            } else if (id == 9L) {
                // Same save as the outer step. genreCounts is recounted first so it reflects the
                // edits made in this step.
                handler.removeCallbacks(previewRunnable);
                recountGenres();
                getActivity().runOnUiThread(new PlayerReleaseTask(this));
                ArrayList<String> activeGroups = new ArrayList<>();
                GenreSetupFragment2.genreNames = GenreCatalog.loadGenres(this.getActivity());
                // Same matching as the outer Save, except that no index is kept and completion
                // leads back through PopBackStackTask instead of a dialog.
                if ((GenreSetupFragment2.services = GenreSetupFragment2.serviceStore.loadServices()).size() > 0) {
                    for (int i = 0; i < GenreSetupFragment2.services.size(); ++i) {
                        if (GenreSetupFragment2.services.get(i).getServiceType() == GenreSetupFragment2.serviceType && GenreSetupFragment2.services.get(i).getServiceName().equals(GenreSetupFragment2.serviceName)) {
                            try {
                                activeGroups.add((String) GenreSetupFragment2.services.get(i).getActiveGroups().get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            for (int j = 1; j < GenreSetupFragment2.genreNames.length; ++j) {
                                GenreCatalog.registerGenre(GenreSetupFragment2.genreNames[j]);
                                if (GenreSetupFragment2.genreCounts.get(GenreSetupFragment2.genreNames[j]) != null
                                        && GenreSetupFragment2.genreCounts.get(GenreSetupFragment2.genreNames[j]).intValue() > 0
                                        && !activeGroups.contains(GenreSetupFragment2.genreNames[j])) {
                                    activeGroups.add(GenreSetupFragment2.genreNames[j]);
                                }
                            }
                            try {
                                GenreSetupFragment2.services.get(i).setActiveGroups(activeGroups);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    GenreSetupFragment2.serviceStore.saveServices(GenreSetupFragment2.services);
                }
                try {
                    Gson gson = new Gson();
                    GenreSetupFragment2.playlistLoader.downloadMaster(gson.toJson(GenreSetupFragment2.lineups), new CacheManager.CacheCallback() {
                        @Override
                        public final void onComplete() {
                            GenreDetailFragment.this.getActivity().runOnUiThread(new PopBackStackTask(GenreDetailFragment.this));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id >= 500L) {
                // The id minus 500 is the position in lineups, so id 507 edits lineups[7]. Rows
                // skipped for a missing ChannelName leave gaps in the ids, so positions still line
                // up.
                int index = (int) id - 500;
                String channelName = GenreSetupFragment2.lineups.get(index).ChannelName;
                String group = GenreSetupFragment2.lineups.get(index).Group;
                List<TunerModels.JellyfinLineup> lineupList = GenreSetupFragment2.lineups;
                if (lineupList != null && lineupList.size() > 0) {
                    // Checking adds genreName once. For example, "News" becomes "News,Sports" for
                    // genre Sports, an empty Group becomes "Sports", and a Group that already has
                    // Sports is left unchanged.
                    if (action.isChecked() && GenreSetupFragment2.lineups.get(index) != null) {
                        if (TextUtils.isEmpty(GenreSetupFragment2.lineups.get(index).Group)) {
                            GenreSetupFragment2.lineups.get(index).Group = this.genreName;
                        } else if (!hasGroup(GenreSetupFragment2.lineups.get(index).Group, this.genreName)) {
                            GenreSetupFragment2.lineups.get(index).Group = GenreSetupFragment2.lineups.get(index).Group + "," + this.genreName;
                        }
                    } else {
                        // When unchecked, each comma-separated entry equal to genreName is removed.
                        GenreSetupFragment2.lineups.get(index).Group = removeGroup(GenreSetupFragment2.lineups.get(index).Group, this.genreName);
                    }
                    String updatedGroup = GenreSetupFragment2.lineups.get(index).Group;
                }
            }
        }

        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            List<TunerModels.JellyfinLineup> lineupList = GenreSetupFragment2.lineups;
            boolean preview;
            if (lineupList != null && lineupList.size() > 0) {
                // Preview follows the outer checkbox while lineups is non-empty.
                preview = GenreSetupFragment2.previewEnabled;
            } else {
                preview = false;
            }
            if (preview) {
                long id = action.getId();
                if (id >= 500L) {
                    int index = (int) id - 500;
                    // The header texts change only when the focused channel has a Group, so
                    // focusing an ungrouped channel leaves the previous channel's text showing.
                    if (GenreSetupFragment2.lineups.get(index) != null) {
                        if (!TextUtils.isEmpty(GenreSetupFragment2.lineups.get(index).Group)) {
                            View view = this.getView();
                            ((TextView) view.findViewById(R.id.genres_head)).setText("Channel \"" + GenreSetupFragment2.lineups.get(index).ChannelName + "\" genre association");
                            ((TextView) view.findViewById(R.id.genres_list)).setText(GenreSetupFragment2.lineups.get(index).Group);
                        }
                        if (!TextUtils.isEmpty(GenreSetupFragment2.lineups.get(index).URL)) {
                            this.previewUrl = GenreSetupFragment2.lineups.get(index).URL;
                            // Removing and then reposting with a 100 ms delay means that quick
                            // focus moves start a preview only for the last channel focused.
                            this.handler.removeCallbacks(this.previewRunnable);
                            this.handler.postDelayed(this.previewRunnable, 100);
                        }
                    }
                }
            }
        }

        @Override
        public final void onStop() {
            super.onStop();
            this.handler.removeCallbacks(this.previewRunnable);
            // Clearing previewUrl makes PreviewPlayerSetup skip building a player for a lookup
            // that was started before the stop.
            this.previewUrl = null;
            this.getActivity().runOnUiThread(new PlayerReleaseTask(this));
        }

        @Override
        public final void onCreateButtonActions(List list, Bundle savedInstanceState) {
            GuidedAction.Builder save = new GuidedAction.Builder(getActivity());
            save.id(9L);
            save.enabled(true);
            // This step's Save button uses the setup_set_genres string as its title but runs the
            // same save as the outer step.
            save.title(this.getString(R.string.setup_set_genres));
            save.clickAction(9L);
            list.add(save.build());
            GuidedAction.Builder deselect = new GuidedAction.Builder(this.getActivity());
            deselect.id(3L);
            deselect.enabled(true);
            deselect.title("Deselect All");
            deselect.clickAction(3L);
            list.add(deselect.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The title starts empty and is replaced with genreName on the guidance_title view in
            // onStart.
            return new GuidanceStylist.Guidance("", this.getString(R.string.setup_set_genres), "", null);
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new ChannelEditGuidance();
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            this.getActivity().getWindow().addFlags(128);
        }

        @Override
        public final void onStart() {
            super.onStart();
            try {
                this.getArguments().getInt("genreId");
                // If the arguments or the view are missing, the exception is logged. Without
                // arguments, genreName keeps its empty starting value.
                this.genreName = this.getArguments().getString("genre");
                ((TextView) this.getView().findViewById(R.id.guidance_title)).setText(this.genreName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    int defaults = GenreDetailFragment.defaultValue;
                    GenreDetailFragment fragment = GenreDetailFragment.this;
                    ArrayList rows = new ArrayList<>(100);
                    List<TunerModels.JellyfinLineup> lineupList = GenreSetupFragment2.lineups;
                    if (lineupList != null && lineupList.size() > 0) {
                        for (int i = 0; i < GenreSetupFragment2.lineups.size(); ++i) {
                            String channelNumber = GenreSetupFragment2.lineups.get(i).ChannelNumber;
                            String channelName = GenreSetupFragment2.lineups.get(i).ChannelName;
                            String url = GenreSetupFragment2.lineups.get(i).URL;
                            if (GenreSetupFragment2.lineups.get(i) != null && GenreSetupFragment2.lineups.get(i).ChannelName != null) {
                                String title = GenreSetupFragment2.lineups.get(i).ChannelName;
                                // A row is checked when genreName is one of Group's comma-separated entries.
                                boolean contains = GenreSetupFragment2.lineups.get(i).Group != null
                                        && hasGroup(GenreSetupFragment2.lineups.get(i).Group, fragment.genreName);
                                GuidedAction.Builder builder = new GuidedAction.Builder(null);
                                // The id is the lineups position plus 500, which
                                // onGuidedActionClicked and onGuidedActionFocused reverse.
                                builder.id(i + 500);
                                builder.title(title);
                                builder.description("");
                                builder.multilineDescription(true);
                                // Each row is a checkbox that toggles on its own, and isChecked
                                // reports its new state when the row is clicked.
                                builder.checkSetId(-1);
                                builder.checked(contains);
                                GuidedAction row = builder.build();
                                int rowDefaults = GenreDetailFragment.defaultValue;
                                rows.add(row);
                            }
                        }
                    }
                    fragment.setActions(rows);
                    List actions = fragment.getActions();
                    fragment.setActions(actions);
                }
            });
        }

        @Override
        public final void onCreateActions(List list, Bundle savedInstanceState) {
        }

        /**
         * Compares whole entries without trimming. "News,Sports" contains Sports, but "News,
         * Sports" does not, because its entry is " Sports".
         */
        static boolean hasGroup(String group, String name) {
            for (String g : group.split(",")) {
                if (g.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Split with limit -1 keeps empty entries. "Sports,News,Sports" without Sports gives
         * "News", and removing the only entry gives "", which later counts as no group.
         */
        private static String removeGroup(String group, String name) {
            ArrayList<String> kept = new ArrayList<>();
            for (String g : group.split(",", -1)) {
                if (!g.equals(name)) {
                    kept.add(g);
                }
            }
            return TextUtils.join(",", kept);
        }

        /**
         * Unlike buildGenreRows, this clears the map every time. A genre left with no channels
         * loses its key, and Save then omits it from the active groups.
         */
        private static void recountGenres() {
            HashMap<String, Integer> counts = GenreSetupFragment2.genreCounts;
            counts.clear();
            if (GenreSetupFragment2.lineups == null) {
                return;
            }
            for (TunerModels.JellyfinLineup lineup : GenreSetupFragment2.lineups) {
                if (lineup != null && lineup.ChannelName != null && !TextUtils.isEmpty(lineup.Group)) {
                    for (String g : lineup.Group.split(",")) {
                        Integer c = counts.get(g);
                        counts.put(g, c == null ? 1 : c + 1);
                    }
                }
            }
        }

        /**
         * A listener with an empty callback, attached to every preview player.
         */
        public static final class PlayerStateListener implements Player.Listener {
            @Override
            public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }
        }
    }
}
