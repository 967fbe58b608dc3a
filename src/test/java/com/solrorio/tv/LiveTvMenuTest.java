/*
 * Robolectric tests of the Live TV activity, with channels and programs written per test into a
 * TvProvider and CTvInputService bound as the system would bind it. setUp resets process-wide
 * singletons and the quick channel panel's static group, so state from a previous test's
 * application is not carried over; tearDown clears the static session list. The expected order of
 * calls is: insertChannel before start, since start opens MainActivity and records it in main,
 * which press, click and sidePanel then use. Activity launches are read from the application's
 * shadow queue; drainStarted discards the ones caused by opening the screen, so nextStarted
 * reports only what the step under test launched. The flows covered include the purchase check for
 * an unpaid user, recent-channel order, search ranking, and the setup and select-input entry
 * points.
 */
package com.solrorio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.recyclerview.widget.RecyclerView;

import app.dvr.ui.DvrCustomScheduleFragment;
import app.dvr.ui.GenreParser;
import app.menu.rows.TvOptionItem;
import app.playlist.PrefsHelper;
import app.tv.playback.AppComponents;

import com.galmetix.media.tv.TvInputService;
import com.galmetix.media.tv.TvLauncherHelper;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.activities.BillingActivity;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.solrorio.tv.receiver.GlobalKeyReceiver;
import com.solrorio.tv.recommendation.RecommendationManager;
import com.solrorio.tv.search.ChannelSearcher;
import com.solrorio.tv.search.LocalSearchProvider;
import com.solrorio.tv.search.SearchFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import sidepanel.ClosedCaptionFragment;
import sidepanel.QuickChannelFragment;
import tvcontract.ChannelUriHelper;
import tvinput.BaseTvInputService;

/**
 * Job 13: the Live TV screen's menu (option cards and channels row), the quick channel side
 * panel and the channel search, on channels of the app's provider, as an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LiveTvMenuTest {
    /**
     * The application every test inserts into, binds against and reads started intents from.
     */
    Application app;
    /**
     * The id of the bound input; insertChannel stamps it on each channel.
     */
    String inputId;
    /**
     * Set by start, or directly in the setup test; read by press and sidePanel.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh provider: a background thread of the previous test may have made one for its application.
        Robolectric.setupContentProvider(com.galmetix.media.tv.TvProvider.class, ChannelUriHelper.AUTHORITY);
        // Process singletons; each test has a fresh application.
        for (Class<?> type : new Class<?>[] {TvLauncherHelper.class, AppComponents.class}) {
            // Each singleton's static "instance" field is set to null by reflection, so getHost
            // and the components are created again for this test's application.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A static group left over from an earlier test would otherwise filter this test's quick
        // channel panel.
        QuickChannelFragment.selectedGroup = null;
        // The system's part: binding the framework's service intent reaches CTvInputService.
        ComponentName component = new ComponentName(app, CTvInputService.class);
        Intent intent = new Intent(TvInputService.SERVICE_INTERFACE).setComponent(component);
        // Creates the service and takes its binder from onBind with the same intent that
        // bindService will use.
        IBinder binder = Robolectric.buildService(CTvInputService.class, intent).create().get().onBind(intent);
        // Registers that binder with the shadow application, so binding this intent connects
        // straight to the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        // Channels are inserted with the id of the host's first input, which ties them to the
        // bound service.
        inputId = TvLauncherHelper.getHost(app).getTvInputList().get(0).getId();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The static session list outlives each test, so it is cleared so the next test's sessions
        // start empty.
        BaseTvInputService.sessions.clear();
    }

    /**
     * Returns the inserted row's URI; tests compare channel ids by parsing its last path segment.
     */
    Uri insertChannel(String number, String name) {
        ChannelInfo channel = new ChannelInfo();
        channel.packageName = app.getPackageName();
        channel.type = "TYPE_OTHER";
        channel.displayName = name;
        channel.displayNumber = number;
        channel.inputId = inputId;
        channel.browsable = 1;
        ChannelModelData data = new ChannelModelData();
        data.setVideoUrl("http://127.0.0.1:9/" + number + ".ts");
        // The stream URL is stored inside internalProviderData as the UTF-8 bytes of the
        // ChannelModelData string, not in a column of its own.
        channel.internalProviderData = data.toString().getBytes(StandardCharsets.UTF_8);
        return app.getContentResolver().insert(ChannelUriHelper.Channels.CONTENT_URI, channel.toContentValues());
    }

    /** A program on air now on the channel. */
    void insertCurrentProgram(Uri channel, String title, String description) {
        ProgramInfo program = new ProgramInfo();
        program.packageName = app.getPackageName();
        program.channelId = Long.parseLong(channel.getLastPathSegment());
        program.title = title;
        program.shortDescription = description;
        // Starts 600000 ms (ten minutes) before now and ends ten minutes after, so the program is
        // on air whenever the test reads it.
        program.startTimeUtcMillis = System.currentTimeMillis() - 600000L;
        program.endTimeUtcMillis = System.currentTimeMillis() + 600000L;
        app.getContentResolver().insert(ChannelUriHelper.Programs.CONTENT_URI, program.toContentValues());
    }

    /** Opens the Live TV screen on the channel, as the launcher's ACTION_VIEW does. */
    MainActivity start(Uri channel) {
        Intent intent = new Intent(Intent.ACTION_VIEW, channel, app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drained after idling, so the purchase check that opening the screen launches is not
        // mistaken by a later nextStarted for something a click caused.
        drainStarted();
        return main;
    }

    void press(int keyCode) {
        // Only a key-up is sent; no matching key-down precedes it.
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drainStarted() {
        // The empty body is intended: each condition check pops one queued intent, until the queue
        // returns null.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Forget what opening the screen started (the session's purchase check).
        }
    }

    String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started, which lets assertNull check that no launch
        // happened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Clicks the card at the position of a menu row, as the remote's OK does. */
    void click(RecyclerView row, int position) {
        // A RecyclerView creates view holders only after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null. A 4000-pixel width leaves room for the
        // later cards.
        row.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 4000, 300);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    android.app.Fragment sidePanel() {
        // The side panel is a framework android.app fragment, so it is looked up in
        // getFragmentManager, not the support manager.
        return main.getFragmentManager().findFragmentById(R.id.side_panel_container);
    }

    @Test
    public void menuShowsTheOptionCardsAndTheChannelsRow() {
        Uri one = insertChannel("1", "One");
        start(insertChannel("2", "Two"));
        // Tuning away from Two leaves a recently watched channel for the channels row's last card;
        // this tune's launches are drained too.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        drainStarted();

        press(KeyEvent.KEYCODE_MENU);
        assertTrue(main.overlayManager.menu.visible);
        assertEquals(View.VISIBLE, main.menuContainer.getVisibility());
        List<TvOptionItem> options = main.menuController.menuRow.optionItems;
        assertTrue("unpaid: the unlock card is offered", options.contains(TvOptionItem.UNLOCK_PREMIUM));
        assertTrue(options.containsAll(Arrays.asList(TvOptionItem.CLOSED_CAPTION, TvOptionItem.DISPLAY_MODE,
                TvOptionItem.MULTI_AUDIO, TvOptionItem.MULTI_SCREEN, TvOptionItem.EPG_RELOAD, TvOptionItem.SETTINGS)));
        assertEquals("no second audio track: nothing to choose", false, TvOptionItem.MULTI_AUDIO.enabled);
        assertEquals("no video: no display mode but normal", false, TvOptionItem.DISPLAY_MODE.enabled);

        // The card is found by its index in optionItems, so this relies on the menu row showing
        // the cards in that list's order.
        click(main.menuView, options.indexOf(TvOptionItem.UNLOCK_PREMIUM));
        assertEquals(BillingActivity.class.getName(), nextStarted());
        click(main.menuView, options.indexOf(TvOptionItem.DISPLAY_MODE));
        // A disabled card's click opens no side panel, so the container stays empty.
        assertNull("a disabled card does nothing", sidePanel());
        click(main.menuView, options.indexOf(TvOptionItem.CLOSED_CAPTION));
        assertTrue(sidePanel() instanceof ClosedCaptionFragment);

        // The channels row: guide, channel list, search, setup, DVR, VOD, the favourite and the
        // channel's app-link cards, then the recently watched channel.
        RecyclerView channels = main.channelsRowView;
        assertEquals(9, channels.getAdapter().getItemCount());
        // Position 4 is the DVR card in the channels row order given above.
        click(channels, 4);
        assertEquals("the DVR card needs the purchase", BillingActivity.class.getName(), nextStarted());
        click(channels, 8);
        assertEquals("the recent channel's card needs the purchase", BillingActivity.class.getName(), nextStarted());
        // The unpaid click on the recent channel's card leaves the current channel unchanged.
        assertEquals(Long.parseLong(one.getLastPathSegment()), main.getCurrentChannelId());
        click(channels, 1);
        assertTrue("channel list card", sidePanel() instanceof QuickChannelFragment);
        click(channels, 0);
        // The guide card launches the tuner package's ui.MainActivity, a different class from this
        // package's MainActivity.
        assertEquals("the guide is the settings app's", com.solrorio.tuner.ui.MainActivity.class.getName(), nextStarted());

        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, main.menuContainer.getVisibility());
    }

    @Test
    public void recentChannelsComeBackMostRecentFirstAfterARestart() {
        Uri one = insertChannel("1", "One");
        insertChannel("2", "Two");
        insertChannel("3", "Three");
        start(one);
        List<Long> tuned = new ArrayList<>();
        // Each tune is inserted at the front, so the list reads most recent first.
        tuned.add(0, main.getCurrentChannelId());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        tuned.add(0, main.getCurrentChannelId());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        tuned.add(0, main.getCurrentChannelId());

        start(one);
        // A restart on One removes it from its old place and puts it first; e.g. tunes A, B, C
        // give [C, B, A], and restarting on A gives [A, C, B].
        tuned.remove(Long.valueOf(main.getCurrentChannelId()));
        tuned.add(0, main.getCurrentChannelId());
        assertEquals(tuned, new ArrayList<>(main.recentChannelIds));
        RecommendationManager recommendations = new RecommendationManager(app, main.channelDataManager);
        // Called directly to build the recommendations from the activity's own channel data, which
        // must match the recent list in the same order.
        recommendations.onChannelsReady();
        List<Long> recommended = new ArrayList<>();
        for (com.solrorio.tv.data.Channel channel : recommendations.recommendedChannels) {
            recommended.add(channel.getId());
        }
        assertEquals(tuned, recommended);
    }

    @Test
    public void dvrCardOpensTheCustomScheduleOfTheCurrentChannel() {
        Uri channel = insertChannel("2", "Two");
        start(channel);
        // The test's own paid setting, as the purchase flow stores it.
        PrefsHelper.getPreferences(app).edit().putBoolean("ctv.premium", true).commit();
        press(KeyEvent.KEYCODE_MENU);

        // With the flag set, the DVR card opens a dialog instead of starting the store.
        click(main.channelsRowView, 4);
        android.app.DialogFragment dialog = main.mainScreenController.currentDialog;
        assertTrue(String.valueOf(dialog), dialog instanceof GenreParser);
        DvrCustomScheduleFragment step = (DvrCustomScheduleFragment)
                androidx.leanback.app.GuidedStepFragment.getCurrentGuidedStepFragment(dialog.getChildFragmentManager());
        assertEquals(Long.parseLong(channel.getLastPathSegment()), step.channel.getId());
    }

    @Test
    public void quickChannelPanelListsTheChannelsAndWatchNeedsThePurchase() {
        Uri one = insertChannel("1", "One");
        insertChannel("2", "Two");
        start(one);

        // DPAD_CENTER opens the quick channel panel on the side panel container.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        QuickChannelFragment panel = (QuickChannelFragment) sidePanel();
        List<String> rows = new ArrayList<>();
        RecyclerView list = panel.listView;
        // A 1000-pixel height lets all three rows be laid out as children, so the loop below reads
        // each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // The "All Channels" entry comes first, then each channel as its number, two spaces and
        // its name.
        assertEquals(Arrays.asList("All Channels", "1  One", "2  Two"), rows);
        // Position 1 is One, the channel the screen was opened on.
        assertEquals("the playing channel is selected", 1, panel.listView.getSelectedPosition());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup menu is a static field of QuickChannelFragment, so it is read from the class,
        // not the panel.
        android.widget.ListAdapter popup = QuickChannelFragment.popupMenu.getListView().getAdapter();
        assertEquals("▶ Watch", popup.getItem(0));
        QuickChannelFragment.popupMenu.performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingActivity.class.getName(), nextStarted());
        // For the unpaid user the Watch choice launches the store and leaves no channel queued to
        // tune afterwards.
        assertNull("no tune is kept for the unpaid user", panel.pendingChannel);

        press(KeyEvent.KEYCODE_BACK);
        assertNull("Back closes the panel", sidePanel());
        // Back closes only the side panel; it does not finish the activity.
        assertTrue("Live TV stays", !main.isFinishing());
    }

    @Test
    public void searchFindsChannelsByNameAndNumberAndSaysWhenNothingMatches() throws Exception {
        Uri one = insertChannel("1", "One");
        insertChannel("27", "News 24");
        start(one);
        press(KeyEvent.KEYCODE_MENU);
        // Position 2 in the channels row is the search card.
        click(main.channelsRowView, 2);
        SearchFragment search = (SearchFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("the menu closes over the search", View.GONE, main.menuContainer.getVisibility());

        assertEquals(Arrays.asList("News 24"), titles(search, "news"));
        assertEquals(Arrays.asList("News 24"), titles(search, "27"));
        // With no matches, the single row is empty and its header reads "No results".
        assertEquals(Arrays.asList(), titles(search, "weather"));
        assertEquals("No results", ((ListRow) search.rowsAdapter.get(0)).getHeaderItem().getName());
    }

    /** Submits the query on the search screen and returns the result cards' titles. */
    List<String> titles(SearchFragment search, String query) throws Exception {
        // The submit goes straight to the fragment's query callbacks, so no search view is needed.
        search.queryCallbacks.onQueryTextSubmit(query);
        // Waits up to 500 rounds of 10 ms (about five seconds) while searchTask is non-null,
        // idling the main looper each round so the task's result can be posted.
        for (int i = 0; i < 500 && search.searchTask != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both a match and no match yield exactly one row.
        assertEquals(1, search.rowsAdapter.size());
        List<String> titles = new ArrayList<>();
        androidx.leanback.widget.ObjectAdapter cards = ((ListRow) search.rowsAdapter.get(0)).getAdapter();
        for (int i = 0; i < cards.size(); i++) {
            titles.add(((LocalSearchProvider.SearchResultItem) cards.get(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void searchRanksNumberThenNameThenProgramTitleThenProgramDescription() {
        // Inserted in the reverse of the expected order, so the order comes from the ranking.
        Uri docs = insertChannel("5", "Docs");
        // Only the description holds "12", so Docs can match only at the lowest rank.
        insertCurrentProgram(docs, "Wildlife", "The 12 best dives");
        Uri cinema = insertChannel("4", "Cinema");
        // Here "12" is in the program title, the third rank.
        insertCurrentProgram(cinema, "Top 12 Countdown", "Music");
        insertChannel("3", "Channel 12 News");
        insertChannel("12", "Alpha");
        // "Eleven" contains no "12" anywhere and is expected to be left out.
        insertChannel("6", "Eleven");
        start(docs);

        List<String> numbers = new ArrayList<>();
        for (Object result : new ChannelSearcher(main).search(35, 1, "12")) {
            numbers.add(((LocalSearchProvider.SearchResultItem) result).getChannelNumber());
        }
        // Worked order for "12": channel 12 by number, 3 by name, 4 by program title, 5 by
        // description; 6 does not appear.
        assertEquals(Arrays.asList("12", "3", "4", "5"), numbers);
    }

    @Test
    public void setupInputsActionOpensTheChannelSetupWhoseChannelsAreTunedOnReturn() {
        Intent intent = new Intent(MainActivity.ACTION_SETUP_INPUTS).setClass(app, MainActivity.class);
        // Creating MainActivity with ACTION_SETUP_INPUTS starts SetupPassthroughActivity right
        // away.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        assertEquals(SetupPassthroughActivity.class.getName(), nextStarted());

        // Pausing and stopping mimics the setup screen covering Live TV while a channel is added.
        controller.pause().stop();
        Uri one = insertChannel("1", "One");
        shadowOf(Looper.getMainLooper()).idle();
        // While stopped, the new channel launches nothing.
        assertNull("nothing opens over the setup", nextStarted());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back tunes the channel that was added during setup and then runs the purchase
        // check.
        assertEquals(Long.parseLong(one.getLastPathSegment()), main.getCurrentChannelId());
        assertEquals("the session's purchase check", BillingActivity.class.getName(), nextStarted());
    }

    @Test
    public void tvInputKeyOpensSelectInputWhoseLiveTvRowOpensTheLiveTvScreen() {
        Intent key = new Intent(Intent.ACTION_GLOBAL_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT));
        // The receiver is invoked directly with the global-button broadcast carrying a TV_INPUT
        // key-up.
        new GlobalKeyReceiver().onReceive(app, key);
        Intent select = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectInputActivity.class.getName(), select.getComponent().getClassName());

        SelectInputActivity activity = Robolectric.buildActivity(SelectInputActivity.class, select).setup().get();
        assertEquals("Live TV channels", ((TextView) activity.inputView.rows.get(0)).getText().toString());
        // Clicking the first row, "Live TV channels", opens MainActivity on the channels content
        // URI and finishes the picker.
        activity.inputView.rows.get(0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ChannelUriHelper.Channels.CONTENT_URI, open.getData());
        assertTrue(activity.isFinishing());
    }
}
