/*
 * Plays up to four streams side by side, each in its own tile with an ExoPlayer, a PlayerView, a
 * progress bar and a bordered layout, all held in parallel arrays indexed 0 to 3. startPlayer(i)
 * creates tile i's player once, builds an HLS or progressive source from urls[i], and prepares it,
 * seeking first when a saved position exists. Lifecycle callbacks release every player on pause or
 * stop and recreate the tiles marked started in startedFlags on start or resume. Only the tile at
 * tileIndex gets a highlighted border and full volume, and any touch shows the on-screen d-pad for
 * five seconds.
 */
package com.solrorio.tuner.multiview;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tv.R;
import com.solrorio.tv.common.DpadView;
import com.google.common.collect.ImmutableList;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;


import multiview.ChannelEntry;
import multiview.ChannelLoader;
import multiview.DpadKeyHandler;
import multiview.MainKeyListener;
import multiview.MultiviewConfig;

import app.playlist.PrefsHelper;

@SuppressWarnings("ALL")
public class MultiviewActivity extends Activity {
    /**
     * Static, so one list is shared by every instance of this activity and outlives it; onCreate
     * refills it only when the saved channel groups are not blank.
     */
    public static final ArrayList<ChannelEntry> channels = new ArrayList<>();
    public static final ArrayList<String> channelNames = new ArrayList<>();
    public ExoPlayer[] players;
    public PlayerView[] playerViews;
    /**
     * Per-tile play-when-ready value, kept by releasePlayers across a release so a recreated
     * player resumes or stays paused as before.
     */
    public boolean[] playWhenReadyFlags;
    public LinearLayout[] playerLayouts, parentLayouts;
    public RelativeLayout[] playerContainers;
    public ProgressBar[] progressBars;
    public String[] urls;
    public int tileIndex;
    /**
     * Becomes 1 once a tile's player has been created, and a release leaves it set, so the
     * lifecycle callbacks know which tiles to recreate.
     */
    public int[] startedFlags;
    public ImageView playerImage1, playerImage2, playerImage3, playerImage4;
    public DefaultRenderersFactory playerBuilder;
    public DefaultTrackSelector.Parameters playerConfig;
    public DefaultTrackSelector TrackSelector;

    /**
     * Resume state read from player 0 only, then applied to whichever tile startPlayer builds
     * next; windowIndex equal to C.INDEX_UNSET means no seek.
     */
    public boolean playWhenReady;
    public int windowIndex;
    public long playbackPosition;
    public MainKeyListener keyListener;
    public String category;

    /**
     * A tile marked 1 is restarted by startPendingTask, and the mark is cleared once that tile's
     * player reports STATE_READY.
     */
    public final int[] pendingStates = {0, 0, 0, 0};

    {
        new MultiviewConfig();
    }

    public final Handler handler = new Handler();
    /**
     * Setting windowIndex to C.INDEX_UNSET makes startPlayer skip the seek and reset each
     * restarted tile to its default position instead of reusing the saved one.
     */
    public final Runnable startPendingTask = new Runnable() {
        @Override
        public final void run() {
            windowIndex = C.INDEX_UNSET;
            playbackPosition = -1L;
            for (int i = 0; i < 4; ++i) {
                if (pendingStates[i] == 1) {
                    startPlayer(i);
                }
            }
        }
    };
    public List<ChannelInfo> items = new ArrayList<>();
    public final ArrayList<ChannelInfo> pendingItems = new ArrayList<>();
    public DpadView dpadView;
    public final Handler hideHandler = new Handler();
    /**
     * Posted by dispatchTouchEvent so the d-pad disappears after a period with no touch.
     */
    public final Runnable hideControlsTask = new Runnable() {
        @Override
        public final void run() {
            dpadView.setVisibility(View.GONE);
        }
    };

    /**
     * Expects onCreate to have allocated the arrays and set urls[index]; a second call for the
     * same tile reuses its player and view and only replaces the media source.
     */
    public final void startPlayer(final int index) {
        ImmutableList<Object> readNext = ImmutableList.of();
        ImmutableList<Object> protectedEventIds = ImmutableList.of();
        ImmutableList<Object> streamKeys = ImmutableList.of();
        TrackSelectionParameters.AudioOffloadPreferences extras = TrackSelectionParameters.AudioOffloadPreferences.DEFAULT;
        ImmutableList<Object> overrides = ImmutableList.of();
        Map<Object, Object> drmProperties = new HashMap<>();
        Set<Object> tunneledEventIds = new HashSet<>();

        DefaultTrackSelector.Parameters.Builder parametersBuilder =
                new DefaultTrackSelector.Parameters.Builder(this);
        // No tunneling; tracks beyond the video constraints or the renderer's reported
        // capabilities are still selected, and video may adapt across MIME types and
        // non-seamlessly.
        parametersBuilder.setTunnelingEnabled(false);
        parametersBuilder.setExceedRendererCapabilitiesIfNecessary(true);
        parametersBuilder.setAllowVideoNonSeamlessAdaptiveness(true);
        parametersBuilder.setAllowVideoMixedMimeTypeAdaptiveness(true);
        parametersBuilder.setExceedVideoConstraintsIfNecessary(true);

        playerConfig = parametersBuilder.build();
        TrackSelector = new DefaultTrackSelector(this);
        TrackSelector.setParameters(playerConfig);
        // Allocator that trims its memory on reset and hands out segments of the library's default
        // size.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Loads until 150 s of media is buffered, starts playback after 2.5 s, and resumes after a
        // rebuffer once 5 s is buffered; the byte target is left to the library, loading stops on
        // that byte target even below the duration minimum, and no back buffer is kept for seeking
        // backwards.
        DefaultLoadControl loadControl =
                new DefaultLoadControl.Builder()
                        .setAllocator(allocator)
                        .setBufferDurationsMs(150000, 150000, 2500, 5000)
                        .setTargetBufferBytes(C.LENGTH_UNSET)
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .setBackBuffer(0, false)
                        .build();

        // Mode 1 is the library's ON mode, so extension renderers are used alongside the built-in
        // ones; decoder fallback retries with lower-priority decoders when one fails to
        // initialise.
        playerBuilder = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(1)
                .setEnableDecoderFallback(true);

        // The player, its view binding and its listener are set up only the first time a tile
        // starts after creation or release.
        if (players[index] == null) {
            if (index == 0)
                playerViews[index] = findViewById(R.id.ID_HEAD_VIDEO_VIEW1);
            else if (index == 1)
                playerViews[index] = findViewById(R.id.ID_HEAD_VIDEO_VIEW2);
            else if (index == 2)
                playerViews[index] = findViewById(R.id.ID_HEAD_VIDEO_VIEW3);
            else if (index == 3)
                playerViews[index] = findViewById(R.id.ID_HEAD_VIDEO_VIEW4);
            playerViews[index].setVisibility(View.VISIBLE);
            startedFlags[index] = 1;

            players[index] = new ExoPlayer.Builder(this, playerBuilder)
                    .setLoadControl(loadControl)
                    .setTrackSelector(TrackSelector)
                    .build();
            players[index].addListener(new PlayerStateListener(index));

            playerViews[index].setPlayer(players[index]);
            // Playback controls hide one second after they are shown.
            playerViews[index].setControllerShowTimeoutMs(1000);
            players[index].setPlayWhenReady(playWhenReadyFlags[index]);
        }

        String userAgent = PrefsHelper.getUserAgent(this);
        // The type comes from the extension of the last path segment: a URL ending in index.m3u8
        // gives CONTENT_TYPE_HLS and one ending in movie.mp4 gives CONTENT_TYPE_OTHER.
        int type = Util.inferContentType(Uri.parse(urls[index]).getLastPathSegment());

        MediaSource mediaSource;
        // Every non-HLS URL gets a progressive source with the default extractors, the given user
        // agent, and a loading check every 1048576 bytes (1 MiB).
        if (type != C.CONTENT_TYPE_HLS) {
            if (type != C.CONTENT_TYPE_OTHER) {
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
                httpDataSourceFactory.setUserAgent(userAgent);
                DefaultDataSource.Factory dataSourceFactory =
                        new DefaultDataSource.Factory(this, httpDataSourceFactory);
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(urls[index]));
                // The DRM session manager for the item comes from the default provider: none
                // unless the item has a DRM configuration.
                DefaultDrmSessionManagerProvider drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .setDrmSessionManagerProvider(drmSessionManagerProvider)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                        .setContinueLoadingCheckIntervalBytes(1048576)
                        .createMediaSource(mediaItem);
            } else {
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
                httpDataSourceFactory.setUserAgent(userAgent);
                DefaultDataSource.Factory dataSourceFactory =
                        new DefaultDataSource.Factory(this, httpDataSourceFactory);
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(urls[index]));
                // The DRM session manager for the item comes from the default provider: none
                // unless the item has a DRM configuration.
                DefaultDrmSessionManagerProvider drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .setDrmSessionManagerProvider(drmSessionManagerProvider)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                        .setContinueLoadingCheckIntervalBytes(1048576)
                        .createMediaSource(mediaItem);
            }
        } else {
            // The true argument exposes CEA-608 captions even when the playlist does not declare
            // them.
            DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(9, true);
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            httpDataSourceFactory.setUserAgent(userAgent);
            DefaultDataSource.Factory dataSourceFactory =
                    new DefaultDataSource.Factory(this, httpDataSourceFactory);
            HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
            hlsMediaSourceFactory.setExtractorFactory(hlsExtractorFactory);
            mediaSource = hlsMediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(urls[index])));
        }

        // The seek comes before setMediaSource, and resetPosition is false in that case, so the
        // saved position is kept; after onCreate with no saved state this seeks to item 0 at 0 ms.
        boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
        if (haveStartPosition) {
            players[index].seekTo(windowIndex, playbackPosition);
        }
        // Set the media source and prepare the player
        ExoPlayer player = players[index];
        player.setMediaSource(mediaSource, !haveStartPosition);
        player.prepare();
    }

    /**
     * Reads only player 0; when it is null the previous values stay unchanged, so a later save
     * writes the last known state.
     */
    public final void savePlaybackState() {
        if (players[0]
                != null) {
            playbackPosition =
                    players[0].getCurrentPosition();
            windowIndex =
                    players[0].getCurrentMediaItemIndex();
            playWhenReady =
                    players[0].getPlayWhenReady();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiview);
        dpadView = findViewById(R.id.buttonDpad);
        category = getIntent().getStringExtra("Category");

        // A fresh start plays from item 0 at 0 ms; otherwise the keys written by
        // onSaveInstanceState are read back.
        if (savedInstanceState == null) {
            playWhenReady = true;
            windowIndex = 0;
            playbackPosition = 0;
        } else {
            playWhenReady = savedInstanceState.getBoolean("play_when_ready");
            windowIndex = savedInstanceState.getInt("window");
            playbackPosition = savedInstanceState.getLong("position");
        }

        playerImage1 = findViewById(R.id.img_player1);
        playerImage2 = findViewById(R.id.img_player2);
        playerImage3 = findViewById(R.id.img_player3);
        playerImage4 = findViewById(R.id.img_player4);
        String groups = "";
        // Every value in the channelGroups preferences is appended in map order, and the result is
        // later split on commas.
        for (Map.Entry<String, ?> result : getSharedPreferences("channelGroups", Context.MODE_PRIVATE).getAll().entrySet()) {
            final String s = result.getKey();
            String s1 = result.getValue().toString();
            groups += "".concat(result.getValue().toString());

        }

        // Each non-blank comma-separated piece becomes one entry whose name and URL are both that
        // piece; when the combined text is blank, channels keeps its earlier contents.
        if(!groups.trim().equals("")){
            final String[] strings = groups.split(",");
            channels.clear();
            for (String str:strings){
                if(!str.trim().equals("")){
                    ChannelEntry channel = new ChannelEntry();
                    channel.name = str;
                    channel.url = str;
                    channels.add(channel);
                }
            }
        }

        final ContentResolver cResolver = getContentResolver();
        // ChannelLoader gets the activity and the content resolver and runs on its own thread,
        // concurrently with the rest of onCreate.
        Thread bgChannelLoad = new Thread(new ChannelLoader(this, cResolver));
        bgChannelLoad.start();


        // Four slots, one per tile; the two parent layouts are kept separately.
        playerViews = new PlayerView[4];
        players = new ExoPlayer[4];
        playWhenReadyFlags = new boolean[4];
        playerLayouts = new LinearLayout[4];
        parentLayouts = new LinearLayout[2];
        playerContainers = new RelativeLayout[4];
        progressBars = new ProgressBar[4];
        startedFlags = new int[4];
        urls = new String[4];
        tileIndex = 0;
        playerLayouts[0] = findViewById(R.id.linear_player1);
        playerLayouts[1] = findViewById(R.id.linear_player2);
        playerLayouts[2] = findViewById(R.id.linear_player3);
        playerLayouts[3] = findViewById(R.id.linear_player4);

        playerContainers[0] = findViewById(R.id.linear_rplayer1);
        playerContainers[1] = findViewById(R.id.linear_rplayer2);
        playerContainers[2] = findViewById(R.id.linear_rplayer3);
        playerContainers[3] = findViewById(R.id.linear_rplayer4);

        progressBars[0] = findViewById(R.id.pbProgress1);
        progressBars[1] = findViewById(R.id.pbProgress2);
        progressBars[2] = findViewById(R.id.pbProgress3);
        progressBars[3] = findViewById(R.id.pbProgress4);

        parentLayouts[0] = findViewById(R.id.linear_parent1);
        parentLayouts[1] = findViewById(R.id.linear_parent2);

        // Every tile starts with play-when-ready true and marked as not started.
        for (int i = 0; i < 4; ++i) {
            playWhenReadyFlags[i] = true;
            startedFlags[i] = 0;
        }

        new Timeline.Window();
        // Empty URLs stand in until a tile is given a stream.
        urls[0] = "";
        urls[1] = "";
        urls[2] = "";
        urls[3] = "";

        BaseInputConnection remoteInput = new BaseInputConnection(
                getWindow().getDecorView(), false);
        final Instrumentation mInstrumentation = new Instrumentation();
        dpadView.setOnSectionClickedListener(new DpadKeyHandler(this, mInstrumentation));
        keyListener = new MainKeyListener(this);
        // The root view takes focus and receives the key listener, and the soft keyboard is kept
        // hidden so remote keys reach that listener.
        findViewById(R.id.activity_multiview).getRootView().clearFocus();
        findViewById(R.id.activity_multiview).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_multiview).setOnKeyListener(keyListener);
    }

    /**
     * Ties player events to one tile through the index given when startPlayer attaches it.
     */
    public final class PlayerStateListener implements Player.Listener {
        public int tileIndex = -1;

        public PlayerStateListener(int index) {
            tileIndex = index;
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            int stateIndex = this.tileIndex;
            if (playbackState == Player.STATE_BUFFERING) {
                progressBars[stateIndex].setVisibility(View.VISIBLE);
            }
            if (playbackState == Player.STATE_READY) {
                progressBars[stateIndex].setVisibility(View.GONE);
                pendingStates[stateIndex] = 0;
            }
        }
    }

    /**
     * startedFlags is left set, so onStart or onResume can rebuild the same tiles.
     */
    public final void releasePlayers() {
        for (int i = 0; i < 4; ++i) {
            if (players[i] != null) {
                // Must run before player 0 is released: at i = 0 it records player 0's state, and
                // for later tiles players[0] is already null, so the values are kept.
                savePlaybackState();
                playWhenReadyFlags[i] = players[i].getPlayWhenReady();
                players[i].release();
                players[i] = null;
            }
        }
    }

    /**
     * Only the tile at tileIndex is highlighted and set to full volume; the other tiles keep their
     * volume.
     */
    public final void selectTile() {
        playerLayouts[tileIndex].setBackgroundResource(R.drawable.linear_border_sel);
        if (players[tileIndex] != null)
            players[tileIndex].setVolume(1.0f);
    }

    /**
     * Resets the border of the current tileIndex only but mutes every tile, so calling selectTile
     * afterwards leaves just the tile at tileIndex audible.
     */
    public final void deselectTile() {
        playerLayouts[tileIndex].setBackgroundResource(R.drawable.linear_border);

        for (int i = 0; i < 4; ++i) {
            if (players[i] != null)
                players[i].setVolume(0.0f);
        }
    }

    /**
     * Returning true consumes every touch that reaches the activity.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Objects.toString(event);
        return true;
    }

    /**
     * Every touch shows the d-pad and restarts the 5000 ms hide timer, then is dispatched as
     * usual.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        Objects.toString(event);
        dpadView.setVisibility(View.VISIBLE);
        hideHandler.removeCallbacks(hideControlsTask);
        hideHandler.postDelayed(hideControlsTask, 5000);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Pending restarts are cancelled first so startPendingTask cannot rebuild players after they
     * are released.
     */
    @Override
    public final void onPause() {
        super.onPause();
        handler.removeCallbacks(startPendingTask);
        releasePlayers();
    }

    /**
     * Starts only started tiles with no player, so tiles already rebuilt in onStart are not
     * started twice.
     */
    @Override
    public final void onResume() {
        super.onResume();


        for (int i = 0; i < 4; ++i) {
            if (players[i] == null && startedFlags[i] > 0) {
                startPlayer(i);
            }
        }
    }

    /**
     * The latest state of player 0 is captured before the three keys that onCreate reads back are
     * written.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        savePlaybackState();
        outState.putBoolean("play_when_ready", playWhenReady);
        outState.putInt("window", windowIndex);
        outState.putLong("position", playbackPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Above API 23 tiles are restarted here; at API 23 or lower onStart skips them and onResume
     * rebuilds them.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            for (int i = 0; i < 4; ++i) {
                if (startedFlags[i] > 0)
                    startPlayer(i);
            }
        }
    }

    /**
     * Releasing here as well frees the players when onStop follows onPause.
     */
    @Override
    public final void onStop() {
        super.onStop();
        handler.removeCallbacks(startPendingTask);
        releasePlayers();
    }

}
