package com.solrorio.tv;

import android.app.Fragment;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.rows.MainMenuRow;

import app.tv.playback.AppComponents;
import app.tv.playback.DpadKeyListener;
import app.tv.playback.InitThread;
import app.tv.playback.PlaybackCallbackHub;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.common.DpadView;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.livechannels.app.LiveChannelsApplication;
import com.solrorio.tv.menu.ChannelsRowPresenter;
import com.solrorio.tv.ui.MainScreenController;
import com.solrorio.tv.ui.TunableTvView;
import com.solrorio.tv.util.ChannelUtils;
import com.solrorio.tv.util.Preferences;

import display.DisplayModeSupport;

import tvcontract.ChannelUriHelper;
import tvinfo.TvTrackInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The Live TV screen: plays the tuned channel full screen and hosts the menus and side panels over
 * it. It opens on the channel of its ACTION_VIEW data (content://com.galmetix.media.tv/channel/N),
 * else on the last watched channel, else on the first browsable one; channels that come while nothing
 * is tuned are tuned the same way. Its SETUP_INPUTS action opens the channel setup.
 */
public class MainActivity extends FragmentActivity {
    /** How many recently watched channel ids are kept. */
    public static final int MAX_RECENT_CHANNELS = 10;
    public static final String PREFS_FEATURES = "sharePreferencesFeatures";
    public static final String KEY_RECENT_CHANNELS = "recent_channels";
    /** Screens opened from the Live TV screen, named so that this screen does not need them to run. */
    public static final String QUICK_CHANNEL_FRAGMENT = "sidepanel.QuickChannelFragment";
    public static final String SEARCH_FRAGMENT = "com.solrorio.tv.search.SearchFragment";
    public static final String MULTIVIEW_ACTIVITY = "com.solrorio.tuner.multiview.MultiviewActivity";
    /** The settings app's Other settings → Channel setup row starts this screen with it. */
    public static final String ACTION_SETUP_INPUTS = "com.solrorio.tv.action.SETUP_INPUTS";

    /** The channel being played. */
    public static final class ChannelTuner {
        public Channel currentChannel;
    }

    /** The menu's visibility as the overlays know it. */
    public static final class MenuState {
        public boolean visible;
    }

    /** Shows side panels (android.app fragments) in the side panel container, one at a time. */
    public final class SideFragmentManager {
        public boolean showing;

        /** Shows the fragment; with addToBackStack, Back returns to the previous panel. */
        public void show(Fragment fragment, boolean addToBackStack) {
            android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                    .replace(R.id.side_panel_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
            showing = true;
        }

        public void hideAll() {
            android.app.FragmentManager manager = getFragmentManager();
            manager.popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment current = manager.findFragmentById(R.id.side_panel_container);
            if (current != null) {
                manager.beginTransaction().remove(current).commitAllowingStateLoss();
            }
            showing = false;
        }
    }

    /** The overlays drawn over the video: menu, side panels and the program guide. */
    public final class OverlayManager {
        public final MenuState menu = new MenuState();
        public final SideFragmentManager sideFragmentManager = new SideFragmentManager();

        /** Opens the quick channel list. */
        public void showSidePanel() {
            sideFragmentManager.show(Fragment.instantiate(MainActivity.this, QUICK_CHANNEL_FRAGMENT), false);
        }

        /** The program guide is the settings app's EPG; it opens over the Live TV screen. */
        public void showProgramGuide() {
            Intent intent = new Intent(MainActivity.this, com.solrorio.tuner.ui.MainActivity.class);
            launchIntent(intent);
        }

        /** Hides the menu and the side panels. The flags say what stays (unused for now). */
        public void hideOverlays(int flags) {
            menuController.hide();
            if (sideFragmentManager.showing) {
                sideFragmentManager.hideAll();
            }
        }
    }

    /** The subtitles of the option cards: the current caption, display mode and audio track. */
    public final class TvOptionsManager {
        public String getOptionString(int position) {
            switch (position) {
                case 0:
                    return trackLabel(2, getString(R.string.closed_caption_off));
                case 1:
                    return getString(DISPLAY_MODE_NAMES[displayModeSupport.mode]);
                case 3:
                    return trackLabel(0, null);
                default:
                    return null;
            }
        }

        private String trackLabel(int type, String none) {
            String selected = tvView.getSelectedTrack(type);
            for (TvTrackInfo track : tvView.getTracks(type)) {
                if (track.id.equals(selected)) {
                    return sidepanel.TrackItem.label(track);
                }
            }
            return none;
        }
    }

    /** A row of menu cards: left and right stay in the row at its ends, as in a leanback row. */
    public static final class CardRowLayoutManager extends LinearLayoutManager {
        public CardRowLayoutManager(Context context) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
        }

        @Override
        public View onInterceptFocusSearch(View focused, int direction) {
            View card = findContainingItemView(focused);
            int end = direction == View.FOCUS_RIGHT ? getItemCount() - 1 : direction == View.FOCUS_LEFT ? 0 : -1;
            return card != null && getPosition(card) == end ? focused : super.onInterceptFocusSearch(focused, direction);
        }
    }

    /** The options menu: a row of option cards at the bottom of the screen. */
    public final class MenuController extends com.solrorio.tv.menu.Menu {
        public MainMenuRow menuRow;
        public ChannelsRowPresenter channelsRow;

        /** Opens the menu; the reason says what opened it (unused for now). */
        @Override
        public void show(int reason) {
            if (menuRow == null) {
                menuRow = new MainMenuRow(MainActivity.this, new ArrayList());
                menuView.setAdapter(menuRow);
                channelsRow = new ChannelsRowPresenter(MainActivity.this);
                channelsRowView.setAdapter(channelsRow.adapter);
            }
            menuRow.update();
            channelsRow.update();
            menuContainer.setVisibility(View.VISIBLE);
            channelsRowView.requestFocus();
            overlayManager.menu.visible = true;
        }

        @Override
        public void hide() {
            menuContainer.setVisibility(View.GONE);
            overlayManager.menu.visible = false;
        }

        /** Refreshes the cards whose state changed. */
        @Override
        public void update() {
            if (menuRow != null) {
                menuRow.refreshItems();
            }
        }
    }

    public static final int[] DISPLAY_MODE_NAMES = {
            R.string.display_mode_normal, R.string.display_mode_full, R.string.display_mode_zoom};

    public final OverlayManager overlayManager = new OverlayManager();
    public final TvOptionsManager tvOptionsManager = new TvOptionsManager();
    public final MenuController menuController = new MenuController();
    public final DisplayModeSupport displayModeSupport = new DisplayModeSupport();
    public final ChannelTuner channelTuner = new ChannelTuner();
    public final PlaybackCallbackHub callbackHub = new PlaybackCallbackHub();
    public final ArrayDeque<Long> recentChannelIds = new ArrayDeque<>();
    public final Handler dpadHandler = new Handler(Looper.getMainLooper());
    public final Runnable hideDpadRunnable = new Runnable() {
        @Override
        public void run() {
            if (dpadOverlay != null) {
                dpadOverlay.setVisibility(View.GONE);
            }
        }
    };

    public Preferences preferences;
    public ChannelDataManager channelDataManager;
    public MainScreenController mainScreenController;
    /** The channel search screen (com.solrorio.tv.search.SearchFragment), reused each time. */
    public Fragment searchFragment;
    public TunableTvView tvView;
    public View contentFrame;
    public DpadView dpadOverlay;
    public View menuContainer;
    public RecyclerView menuView;
    public RecyclerView channelsRowView;
    /** The last channel really tuned (not previewed); closing a preview returns to it. */
    public Channel lastTunedChannel;
    public boolean inForeground;
    /** The channel list changed while another screen (the channel setup, say) was in front. */
    public boolean channelsCameAway;
    public final ChannelDataManager.Listener channelListener = new ChannelDataManager.Listener() {
        @Override
        public void onLoadFinished() {
        }

        @Override
        public void onChannelListUpdated() {
            if (inForeground) {
                tuneIfNothingTuned();
            } else {
                channelsCameAway = true;
            }
        }

        @Override
        public void onChannelBrowsableChanged() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveChannelsApplication.appContext = getApplicationContext();
        setContentView(R.layout.activity_live_tv);
        contentFrame = findViewById(R.id.content_frame);
        tvView = (TunableTvView) findViewById(R.id.tv_view);
        dpadOverlay = (DpadView) findViewById(R.id.dpad_overlay);
        dpadOverlay.setDirectionListener(new DpadKeyListener(this));
        dpadOverlay.setVisibility(View.GONE);
        menuView = (RecyclerView) findViewById(R.id.menu_row);
        menuView.setLayoutManager(new CardRowLayoutManager(this));
        channelsRowView = (RecyclerView) findViewById(R.id.channels_row);
        channelsRowView.setLayoutManager(new CardRowLayoutManager(this));
        menuContainer = findViewById(R.id.menu_container);

        AppComponents components = AppComponents.from(this);
        preferences = components.getPreferences();
        channelDataManager = components.getChannelDataManager();
        mainScreenController = new MainScreenController(this);
        try {
            searchFragment = Fragment.instantiate(this, SEARCH_FRAGMENT);
        } catch (Fragment.InstantiationException e) {
            // Without the search screen the menu's search card does nothing.
            e.printStackTrace();
        }
        callbackHub.setActivity(this);

        recentChannelIds.addAll(loadRecentChannelIds());
        new InitThread(this).start();

        tuneToIntentChannel(getIntent());
        channelDataManager.addListener(channelListener);
    }

    /** A touch shows the on-screen direction pad (for devices without a remote) for 5 s. */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        dpadOverlay.setVisibility(View.VISIBLE);
        dpadHandler.removeCallbacks(hideDpadRunnable);
        dpadHandler.postDelayed(hideDpadRunnable, 5000L);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        tuneToIntentChannel(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        if (channelsCameAway) {
            channelsCameAway = false;
            tuneIfNothingTuned();
        }
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dpadHandler.removeCallbacks(hideDpadRunnable);
        if (tvView != null) {
            tvView.reset();
        }
        callbackHub.setActivity(null);
        channelDataManager.removeListener(channelListener);
        super.onDestroy();
    }

    /**
     * The channel of the intent's data, else the last watched one, else the first browsable one.
     * The SETUP_INPUTS action opens the channel setup instead; channels it adds are tuned on the way back.
     */
    public void tuneToIntentChannel(Intent intent) {
        if (intent != null && ACTION_SETUP_INPUTS.equals(intent.getAction())) {
            openChannelSetup();
            return;
        }
        Channel channel = null;
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !ChannelUriHelper.isChannelUri(uri)) {
            uri = ChannelUtils.getLastWatchedChannelUri(this);
        }
        if (uri != null && ChannelUriHelper.isChannelUri(uri)) {
            try {
                channel = channelDataManager.getChannel(ContentUris.parseId(uri));
            } catch (NumberFormatException | UnsupportedOperationException e) {
                channel = null;
            }
        }
        if (channel == null) {
            List<Channel> channels = channelDataManager.getBrowsableChannelList();
            if (!channels.isEmpty()) {
                channel = channels.get(0);
            }
        }
        if (channel != null) {
            tuneToChannel(channel);
            ChannelUtils.saveLastWatchedChannel(this, channel);
            onChannelTuned(channel.getId());
        } else {
            Toast.makeText(this, R.string.msg_no_channel, Toast.LENGTH_LONG).show();
        }
    }

    /** Tunes as on start when nothing is tuned and there are channels to tune. */
    public void tuneIfNothingTuned() {
        if (channelTuner.currentChannel == null && !channelDataManager.getBrowsableChannelList().isEmpty()) {
            tuneToIntentChannel(null);
        }
    }

    /** Opens the channel setup (the menu's Channel setup card). */
    public void openChannelSetup() {
        launchIntent(new Intent().setClassName(this, SetupPassthroughActivity.class.getName()));
    }

    public long getCurrentChannelId() {
        Channel channel = channelTuner.currentChannel;
        return channel == null ? -1L : channel.getId();
    }

    /** Tunes to the channel and makes it the one to come back to. The input session checks the purchase. */
    public void tuneToChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        if (tvView.tuneTo(channel, null, new TunableTvView.TuneOptions(false))) {
            channelTuner.currentChannel = channel;
            lastTunedChannel = channel;
            callbackHub.dispatchToListeners(this, channel);
        }
    }

    /** Plays the channel while it is focused in the quick channel list, without keeping it. */
    public void previewChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        if (tvView.tuneTo(channel, null, new TunableTvView.TuneOptions(true))) {
            channelTuner.currentChannel = channel;
            callbackHub.dispatchToListeners(this, channel);
        }
    }

    /** Moves the channel to the front of the recent channels and stores them. */
    public void onChannelTuned(long channelId) {
        if (channelId == -1L) {
            return;
        }
        recentChannelIds.remove(channelId);
        recentChannelIds.addFirst(channelId);
        while (recentChannelIds.size() > MAX_RECENT_CHANNELS) {
            recentChannelIds.removeLast();
        }
        getSharedPreferences(PREFS_FEATURES, Context.MODE_PRIVATE).edit()
                .putString(KEY_RECENT_CHANNELS, TextUtils.join(",", recentChannelIds)).apply();
    }

    /** The stored recent channel ids, most recent first; a stored value that is not a number is skipped. */
    public ArrayDeque<Long> loadRecentChannelIds() {
        ArrayDeque<Long> ids = new ArrayDeque<>();
        SharedPreferences prefs = getSharedPreferences(PREFS_FEATURES, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_RECENT_CHANNELS, null);
        if (stored != null) {
            for (String id : TextUtils.split(stored, ",")) {
                try {
                    Long value = Long.valueOf(id);
                    if (!ids.contains(value)) {
                        ids.add(value);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return ids;
    }

    /** The channel banner is part of the menu: hiding it closes the menu. */
    public void setChannelBannerVisible(boolean visible) {
        if (!visible) {
            menuController.hide();
        }
    }

    /** The tuned channel's tracks of the type (0 audio, 1 video, 2 subtitle). */
    public List<TvTrackInfo> getTracks(int type) {
        return tvView.getTracks(type);
    }

    /** Applies a display mode (0 normal, 1 full, 2 zoom) to the video. */
    public void setDisplayMode(int mode) {
        if (!displayModeSupport.isSupported(mode)) {
            return;
        }
        displayModeSupport.mode = mode;
        tvView.setDisplayMode(mode);
        menuController.update();
    }

    /** Starts an activity from a menu card; a missing app is reported instead of crashing. */
    public void launchIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_missing_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** The select/OK action while nothing else has focus: opens the quick channel list. */
    public void onActionClick() {
        overlayManager.showSidePanel();
    }

    /** Opens the multiview screen. */
    public void toggleMultiScreen() {
        launchIntent(new Intent().setClassName(this, MULTIVIEW_ACTIVITY));
    }

    /** Asks for a program guide sync now. */
    public void reloadEpg() {
        TvUtils.triggerEpgSync(this);
    }

    /** Sends a key as if pressed on the remote (for the on-screen direction pad). Not on the main thread. */
    public void sendKeyEvent(int keyCode) {
        new Instrumentation().sendKeyDownUpSync(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (!overlayManager.sideFragmentManager.showing) {
                    onActionClick();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (overlayManager.menu.visible) {
                    menuController.hide();
                } else {
                    menuController.show(0);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (overlayManager.menu.visible) {
                    menuController.hide();
                    return true;
                }
                // A panel shown without a back stack entry (the channel list) closes; Live TV stays.
                if (overlayManager.sideFragmentManager.showing && getFragmentManager().getBackStackEntryCount() == 0) {
                    overlayManager.sideFragmentManager.hideAll();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                tuneToNextChannel(keyCode == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Tunes to the next (+1) or previous (-1) browsable channel, wrapping around. */
    public void tuneToNextChannel(int step) {
        List<Channel> channels = channelDataManager.getBrowsableChannelList();
        if (channels.isEmpty()) {
            return;
        }
        int index = 0;
        long currentId = getCurrentChannelId();
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId() == currentId) {
                index = (i + step + channels.size()) % channels.size();
                break;
            }
        }
        Channel channel = channels.get(index);
        tuneToChannel(channel);
        ChannelUtils.saveLastWatchedChannel(this, channel);
        onChannelTuned(channel.getId());
    }
}
