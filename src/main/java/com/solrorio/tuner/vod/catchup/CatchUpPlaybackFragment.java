/*
 * Plays a catch-up recording in a Leanback video fragment backed by a Media3 ExoPlayer, and lets
 * the viewer pick audio and subtitle tracks, speed, zoom, stretch and picture position. initPlayer
 * builds the player, the control glue and the rows (the controls plus a card row of the playlist),
 * then calls prepareMovie, which resolves the item's URL through the portal client and loads an
 * HLS, DASH or progressive source. The lifecycle methods pair initPlayer with releasePlayer:
 * onResume and onPause at SDK 23 or below, onStart and onStop above it. PlaybackControlsListener
 * turns control-row clicks into dialogs and playlist moves. PlayerEventListener shows cues and
 * speed toasts, and retries or reports playback errors, with the public fields as the state these
 * pieces share.
 */
package com.solrorio.tuner.vod.catchup;

import android.annotation.TargetApi;
import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.leanback.LeanbackPlayerAdapter;
import androidx.media3.ui.SubtitleView;

import app.tv.cards.VodCardPresenter;

import app.catchup.AudioTrackChoiceListener;
import app.catchup.LevelAdjustKeyListener;
import app.catchup.PlaybackDismissListener;
import app.catchup.PlaybackRateSeekListener;
import app.catchup.ProgressKeyListener;
import app.catchup.ReleaseDismissListener;
import app.catchup.ScaleSeekListener;
import app.catchup.SeekKeyListener;
import app.catchup.SettingsDismissListener;
import app.catchup.DialogDismissListener;
import app.catchup.LevelSeekListener;
import app.catchup.PlaybackSpeedKeyListener;
import app.catchup.SubtitleChoiceListener;

import com.solrorio.tuner.util.ExternalPlayer;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.MoviePlaylist;
import com.solrorio.tuner.vod.movies.MoviePlaybackFragment2;
import com.solrorio.tv.R;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;


import app.playlist.ErrorFragment;
import app.playlist.PrefsHelper;

import app.json.PortalClient;


import app.wellafen.TvDeviceUtils;

public class CatchUpPlaybackFragment extends VideoSupportFragment {

    /**
     * The control glue built in initPlayer; the error handler reads its lastPosition and
     * lastDuration. It and the other player fields are null between releasePlayer and the next
     * initPlayer.
     */
    public MoviePlaybackFragment2 moviePlayer;
    public PlaybackControlsListener controlsCallbacks;
    public ExoPlayer player;
    /**
     * Set in initPlayer with an adaptive selection factory; selectTrack and the two track dialogs
     * read the current mapped track info from it.
     */
    public DefaultTrackSelector trackSelector;
    public Action selectedAction;
    public SubtitleView subtitleView;

    public Movie movie;

    /**
     * Playlist from the launching intent, possibly null, in which case the card row stays empty.
     * initPlayer sets its current position to the entry whose URL matches movie.
     */
    public MoviePlaylist movieList;
    public LeanbackPlayerAdapter sessionHelper;

    // dialog handling
    public AlertDialog dialog;
    /**
     * One shared toast, so each new message cancels the one still showing instead of queueing
     * behind it.
     */
    public Toast toast = null;
    /**
     * Focus remembered by onActionSelected to tell a real focus move from a null selection while
     * focus stayed put.
     */
    public View lastFocusedView;
    /**
     * Requested speed as a factor, 1.0 being normal; seeds the speed seek bar in percent and is
     * reset by onPlaybackParametersChanged when the player stays at normal speed.
     */
    public float playbackSpeed = 1.0f;
    /**
     * Zoom scales both axes and stretch only the horizontal one, as applyPictureTransform combines
     * them; 1.0 means no change.
     */
    public float zoomScale = 1.0f;
    public float stretchScale = 1.0f;
    /**
     * Pivot of the picture transform as a fraction of the view size, 0.5 being the centre;
     * describePosition turns it into percent.
     */
    public float pinX = 0.5f;
    public float pinY = 0.5f;
    public static final float[] SPEEDS_PRIMARY = {0.75f, 0.88f, 1.0f, 1.18f, 1.33f, 1.50f};
    public static final float[] SPEEDS_SECONDARY = {0.88f, 1.0f, 1.17f, 1.33f, 1.50f};

    /**
     * onResume posts hideRunnable here and onDestroy removes it, so no pending hide runs after the
     * fragment is destroyed.
     */
    public final Handler handler = new Handler();
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            try {

                // On a TV device the overlay is left alone and any pending run is dropped, so only
                // touch devices get the auto-hide. The try block stops a detached fragment, where
                // requireActivity throws, from crashing the handler.
                boolean tvDevice = TvDeviceUtils.isTvDevice(requireActivity());
                if (!tvDevice && isControlsOverlayVisible())
                    hideControlsOverlay(true);
                else
                    handler.removeCallbacks(hideRunnable);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Must run before prepareMovie and selectTrack, since it creates the player, trackSelector and
     * moviePlayer they use; it also needs movie to be non-null.
     */
    public final void initPlayer() {

        trackSelector = new DefaultTrackSelector(getActivity(), new AdaptiveTrackSelection.Factory());
        // Extension renderers are preferred over platform decoders, and decoder fallback lets the
        // player try another decoder when the first fails to initialize.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);
        new DefaultLoadControl();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(getActivity(), renderersFactory);

        // obtain subtitle view from the activity
        player = builder.build();
        // The subtitle view is in the activity layout, not this fragment. When present it is
        // seeded with the new player's current cues, and PlayerEventListener.onCues keeps it
        // updated.
        subtitleView = getActivity().findViewById(R.id.leanback_subtitles);
        if (subtitleView != null)
            subtitleView.setCues(player.getCurrentCues().cues);

        // create custom playback controls listener
        player.addListener(new PlayerEventListener());
        // The adapter bridges ExoPlayer to the Leanback glue and refreshes progress every 1000 ms.
        sessionHelper = new LeanbackPlayerAdapter(getActivity(), player, 1000);
        controlsCallbacks = new PlaybackControlsListener(movieList);
        moviePlayer = new MoviePlaybackFragment2(getActivity(), sessionHelper, controlsCallbacks);
        // Attaching the glue to this fragment's host lets it draw the transport controls in this
        // fragment's overlay.
        moviePlayer.setHost(new VideoSupportFragmentGlueHost(this));

        // set playback controls
        moviePlayer.playWhenPrepared();
        prepareMovie(movie);

        // set up button adapters
        ClassPresenterSelector controlPresenterSelector = new ClassPresenterSelector();
        // The selector maps the controls row's class to the glue's row presenter and ListRow to a
        // plain list presenter, so one adapter holds both kinds of row.
        controlPresenterSelector.addClassPresenter(moviePlayer.getControlsRow().getClass(), moviePlayer.getPlaybackRowPresenter());
        controlPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(controlPresenterSelector);
        mRowsAdapter.add(moviePlayer.getControlsRow());

        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new VodCardPresenter());
        if (movieList != null)
            for (int i=0; i<movieList.size(); i++) {
	            Movie entry = (Movie) movieList.getPlaylist().get(i);
                listRowAdapter.add(entry);
                if (movie.getVideoUrl().equals(entry.getVideoUrl())) {
                    movieList.setCurrentPosition(i);
                }
            }

        HeaderItem headerItem = new HeaderItem(0, getString(R.string.catchup_guide));
        ListRow listRow = new ListRow(headerItem, listRowAdapter);
        mRowsAdapter.add(listRow);
        // Clicking a card opens a new playback activity rather than switching the source here; see
        // MovieClickListener.
        setOnItemViewClickedListener(new MovieClickListener());
        setAdapter(mRowsAdapter);
    }

    /**
     * Replaces movie and the glue's title and subtitle, resolves the URL, then loads it into the
     * player, or shows an error screen when no URL comes back. Called from initPlayer, the
     * playlist callbacks and error retries.
     */
    public final void prepareMovie(Movie movie1) {

        movie = movie1;
        moviePlayer.setTitle(movie1.getTitle());
        moviePlayer.setSubtitle(movie1.getDescription());

        String movieUrl1 = movie1.getVideoUrl();
        if (movieUrl1.startsWith("http://archive/ch/")) {
            // parse archive record and fetch playlist url from the portal
            String archiveUrl = movieUrl1.replace("http://", "");
            PortalClient portalClient = PortalClient.getInstance();
            movieUrl1 = portalClient.createArchiveLink(archiveUrl);
        }

        // Also runs on the output of the first branch, so a link returned there that starts with
        // "auto /media/" is resolved again; here the whole string, prefix included, goes to the
        // portal.
        if (movieUrl1 != null && movieUrl1.startsWith("auto /media/")) {
            // parse archive record and fetch playlist url from the portal
            String archiveUrl = movieUrl1;
            PortalClient portalClient = PortalClient.getInstance();
            movieUrl1 = portalClient.createArchiveLink(archiveUrl);
        }

        if (movieUrl1 != null) {
            Uri movieUri = Uri.parse(movieUrl1);
            movieUri.toString();

            // The user agent from preferences goes into every data source factory below, so HLS,
            // DASH and progressive requests all send it.
            String userAgent = PrefsHelper.getUserAgent(this.getActivity());
            // The switch keys on Media3's content-type values inferred from the URI: 2 for HLS, 0
            // for DASH, and every other value goes to the progressive source.
            int contentType = Util.inferContentType(movieUri);

            // Create a media source to deliver data to the player
            MediaSource mediaSource = null;
            switch (contentType) {

                case 2: // HLS (.m3u8)
	                DefaultHlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory(73, true);
	                HlsMediaSource.Factory contentMediaSourceFactory = new HlsMediaSource.Factory(
                        new DefaultDataSourceFactory(getActivity(), userAgent));
                    contentMediaSourceFactory.setExtractorFactory(extractorFactory);
                    mediaSource = contentMediaSourceFactory.createMediaSource(MediaItem.fromUri(movieUri));
                    break;

                case 0: // DASH (.mpd)
                    DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(
                     new DefaultDataSourceFactory(getActivity(), userAgent));
                     mediaSource = dashMediaSourceFactory.createMediaSource(MediaItem.fromUri(movieUri));
                     break;

                default: // progressive streams and everything else
                     DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), userAgent);
                     DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                     // These extractor settings apply only to progressive streams;
                     // constant-bitrate seeking lets files without a seek index be seeked by
                     // estimating byte offsets from the bitrate.
                     extractorsFactory.setTsExtractorTimestampSearchBytes(282000);
                     extractorsFactory.setConstantBitrateSeekingEnabled(true);
                     extractorsFactory.setTsExtractorFlags(89);

                     DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                     MediaItem mediaItem = MediaItem.fromUri(movieUri);
                     // 1024*1024 = 1,048,576 bytes, the interval at which the progressive source
                     // checks whether to keep loading.
                     int maxBufferThreshold = 1024*1024;

                     // The factory's DRM provider builds a session manager only when the media
                     // item carries a DRM configuration; otherwise DRM is unsupported.
                     mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                         .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                         .setContinueLoadingCheckIntervalBytes(maxBufferThreshold)
                         .createMediaSource(mediaItem);
                     break;
            }

            // Prepare the player with the source
            player.setMediaSource(mediaSource, true);
            player.prepare();
            // Asks the glue again to start once prepared, because prepareMovie is also called
            // outside initPlayer.
            moviePlayer.playWhenPrepared();

        } else {

            // With no resolvable URL the whole content area is replaced by an error screen;
            // putting the transaction on the back stack lets Back return to the player.
            ErrorFragment errorFragment = new ErrorFragment();
            errorFragment.setMessage("Catch-up not available for this time slot. Try again...");
            errorFragment.useAltPresenter = true;
            FragmentManager supportFragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction f = supportFragmentManager.beginTransaction();
            f.replace(android.R.id.content, errorFragment, null);
            f.addToBackStack(null);
            f.commit();
        }
    }

    /**
     * Uses getView(), so it must run only while the view exists. Scale X is zoom times stretch and
     * scale Y is zoom alone: zoom 1.2 with stretch 1.25 gives X 1.5 and Y 1.2.
     */
    public final void applyPictureTransform() {
        View rootView1 = getView();
        int height = rootView1.getHeight();
        int width = rootView1.getWidth();

        float scale = zoomScale * stretchScale;
        // With no vertical scaling there is nothing to pan vertically, so the vertical pin snaps
        // back to centre, and the horizontal pin does the same when the horizontal scale is 1.
        // Example: zoom 0.8 with stretch 1.25 gives X scale 1.0, so pinX resets while pinY keeps
        // its value.
        if (zoomScale == 1.0f) pinY = 0.5f;
        if (scale == 1.0f) pinX = 0.5f;

        // Pivots are in pixels: on a 1920-wide view, pinX 0.25 puts the pivot at x=480, and
        // scaling grows the picture outward from that point.
        rootView1.setPivotX(pinX * width);
        rootView1.setPivotY(pinY * height);
        rootView1.setScaleX(scale);
        rootView1.setScaleY(zoomScale);
    }

    /**
     * Display text for one track in the audio and subtitle dialogs.
     */
    public static final class TrackLabel {

        public final String label;
        public TrackLabel(String label) {
            this.label = label;
        }
    }
    /**
     * Applies a choice from the track dialogs. selected indexes a flat list of every track of
     * trackType, in the same renderer, group, track order the dialogs use for their labels, or is
     * -1 to turn that type off. toastOn and toastOff are string resources, and 0 skips the toast.
     */
    public final void selectTrack(int trackType, int selected, int toastOn, int toastOff) {

        // Each entry is {renderer index, group index, track index}, kept in step with formats so
        // one index finds both.
        List<int[]> mapping = new ArrayList<>();      // group/pos
        List<Format> formats = new ArrayList<>();     // format data
        List<Integer> groups = new ArrayList<>();

        // get source format data
        MappingTrackSelector.MappedTrackInfo trackInfo;
        trackInfo = trackSelector.getCurrentMappedTrackInfo();

        // Captured before any change, so the text-track restart at the end depends on whether
        // playback was running beforehand.
        boolean isPlaying = moviePlayer.isPlaying();
        if (trackInfo == null)
            return;

        // enumerate actual tracks
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            // Several renderers can share a type; each one is collected in groups so that -1 can
            // disable them all.
            if (trackInfo.getRendererType(i) == trackType) {

                groups.add(i);
                TrackGroupArray g = trackInfo.getTrackGroups(i);
                if (g == null)
                    continue;

                for (int j = 0; j < g.length; j++) {
                    TrackGroup tg = g.get(j);
                    if (tg == null)
                        continue;

                    for (int k = 0; k < tg.length; k++) {
                        mapping.add(new int[]{i, j, k});
                        formats.add(tg.getFormat(k));
                    }
                }
            }
        }

        // try to match the desired track
        StringBuilder toastText = new StringBuilder();
        String toastResource;
        if (selected >= 0) {

            // selected must be below the number of tracks enumerated above. Example: map {1, 0, 2}
            // overrides renderer 1 to play track 2 of group 0, and re-enables that renderer in
            // case it was turned off earlier.
            int[] map = mapping.get(selected);
            int[] tracks = new int[]{map[2]};
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(map[1], tracks, 0);
            TrackGroupArray groupArray = trackInfo.getTrackGroups(map[0]);
            DefaultTrackSelector.Parameters.Builder paramBuilder = trackSelector.buildUponParameters();
            paramBuilder.setSelectionOverride(map[0], groupArray, override);
            paramBuilder.setRendererDisabled(map[0], false);
            trackSelector.setParameters(paramBuilder.build());

            // show selected track
            String lang = formats.get(selected).language;
            // The suffix is empty for tracks without a language, otherwise something like "
            // (English)" from the language code; the toast string receives the 1-based track
            // number and this suffix.
            String lgx = (lang==null) ? new String() :
                " (" + (new Locale(lang)).getDisplayLanguage() + ")";

            if (toastOn > 0) {
                toastResource = getActivity().getString(toastOn, selected + 1, lgx);
                toastText.append(toastResource);
            }

        } else if (selected == -1) {

            // disable selected tracks
            if (mapping.size() > 0) {
                // Each renderer of the type is disabled with its own parameter update. With no
                // tracks nothing changes, but the off toast still shows when toastOff is set.
                for (int i = 0; i < groups.size(); i++) {
                    DefaultTrackSelector.Parameters.Builder paramBuilder = trackSelector.buildUponParameters();
                    paramBuilder.setRendererDisabled(groups.get(i), true);
                    trackSelector.setParameters(paramBuilder.build());
                }
            }

            // track off
            if (toastOff > 0) {
                toastResource = getActivity().getString(toastOff);
                toastText.append(toastResource);
            }
        }

        // Values of selected below -1 change no selection and show no toast.
        if (toastText.length() > 0) {
            if (toast != null) toast.cancel();
            toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG);
            toast.show();
        }

        // toggle playback after a text track change while playing
        if (trackType == 3 && isPlaying) {
            // Only a text-track change made during playback pauses and restarts the glue; audio
            // changes, and any change made while paused, leave playback alone.
            moviePlayer.pause();
            moviePlayer.play();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while the activity is shown, since the flag goes on the activity's
        // window.
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The movie and the playlist arrive as serializable intent extras under the same keys
        // MovieClickListener sets when it starts the next activity.
        movie = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
        movieList = (MoviePlaylist) getActivity().getIntent().getSerializableExtra("MovieList");

        String host = getActivity().getIntent().getStringExtra("host");
        getActivity().getIntent().getStringExtra("username");
        getActivity().getIntent().getStringExtra("password");
        String macaddress = getActivity().getIntent().getStringExtra("macaddress");
        String token = getActivity().getIntent().getStringExtra("token");
        String macdevice = getActivity().getIntent().getStringExtra("macdeviceid");
        String macserial = getActivity().getIntent().getStringExtra("macserialno");

        // pass the portal credentials on to the portal client
        PortalClient portalClient = PortalClient.getInstance();
        // Portal settings change only when both a token and a MAC address came in; otherwise the
        // portal client keeps what it had. The device's default time zone ID is sent, and empty
        // device ID or serial extras leave earlier values in place.
        if (token != null && macaddress != null) {
            portalClient.setServer(host, macaddress);
            portalClient.timezone = TimeZone.getDefault().getID();
            portalClient.token = token;
            if (!TextUtils.isEmpty(macdevice))
                portalClient.deviceId = macdevice;

            if (!TextUtils.isEmpty(macserial))
                portalClient.serialNumber = macserial;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // With Util.SDK_INT at 23 or below, the player lives from onResume to onPause. Above 23 it lives
        // from onStart to onStop, and this only rebuilds it if it is missing.
        if (Util.SDK_INT <= 23 || player == null) initPlayer();
        // On a non-TV device with the overlay showing, a 5000 ms hide countdown starts; any
        // earlier pending hide is removed first, so only one stays queued.
        try {

            // Non-TV device: auto-hide playback controls
            boolean mTvDevice = TvDeviceUtils.isTvDevice(requireActivity());
            if (!mTvDevice && isControlsOverlayVisible()) {
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 5000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opaque black (alpha FF) behind the video, so areas the picture does not cover show
        // black.
        getView().setBackgroundColor(0xFF000000);
    }

    /**
     * Builds the position dialog's text from the pins in percent. Example: pinX 0.3 and pinY 1.0
     * with zoom 1.5 give x 30, "left", and y 100, "bottom". When neither zoom nor stretch is
     * active the picture cannot move, and only that message is returned.
     */
    public final String describePosition() {
        String text = "";
        if (zoomScale != 1.0f || stretchScale != 1.0f) {
            int x = Math.round(pinX * 100.0f);
            int y = Math.round(pinY * 100.0f);
            text = getString(R.string.msg_pic_pos) + " ";
            // Order matters: the exact values 50, 0 and 100 are tested before the plain below-50
            // and above-50 cases, so the centre and the edges get their own wording.
            if (x == 50) text += getString(R.string.msg_pin_center) + " / ";
            else if (x == 0) text += getString(R.string.msg_pin_left_edge) + " / ";
            else if (x < 50) text += getString(R.string.msg_pin_left) + " / ";
            else if (x == 100) text += getString(R.string.msg_pin_right_edge) + " / ";
            else if (x > 50) text += getString(R.string.msg_pin_right) + " / ";

            if (y == 50) text += getString(R.string.msg_pin_center);
            else if (y == 0) text += getString(R.string.msg_pin_top);
            else if (y < 50) text += getString(R.string.msg_pin_up);
            else if (y == 100) text += getString(R.string.msg_pin_bottom);
            else if (y > 50) text += getString(R.string.msg_pin_down);

        } else {
            text = getString(R.string.msg_cannot_move);
        }
        return text;
    }

    /**
     * Only touch devices get these flags; sticky immersive mode keeps the bars hidden, and a swipe
     * brings them back only briefly.
     */
    public final void hideSystemUi() {

        // hide navigation and status bar on touch devices
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Does nothing when no player exists, so the call from onDestroy after onStop has no effect.
     * Clearing the fields lets onResume's null check see that initPlayer must run again.
     */
    public final void releasePlayer() {

        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            moviePlayer = null;
            sessionHelper = null;
            controlsCallbacks = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Above SDK 23 the player is released here as well; releasePlayer ignores a player that is
        // already gone.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        // Drops any pending auto-hide, so it cannot touch the overlay after destruction.
        handler.removeCallbacks(hideRunnable);
    }

    @TargetApi(24)
    @Override
    public final void onPause() {
        // Playback pauses whenever the fragment pauses; at SDK 23 or below the player is also
        // released here, matching its creation in onResume.
        super.onPause();

        // pause running playback
        if (moviePlayer != null && moviePlayer.isPlaying())
            moviePlayer.pause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Above SDK 23 the player is built when the fragment starts, and onResume then skips
        // initPlayer because player is already set.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Matching release for the onStart creation above SDK 23.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public final void onError(int errorCode, CharSequence errorMessage) {
        // Only error code 0 from the Leanback fragment is shown as a toast; other codes are
        // ignored.
        if (errorCode == 0)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a new CatchupPlaybackActivity with the clicked movie and the same playlist instead of
     * changing the source in place; clicks on items that are not Movie do nothing.
     */
    public final class MovieClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof Movie) {
	            Movie movie1 = (Movie) item;
                Intent intent = new Intent(getActivity(), CatchupPlaybackActivity.class);
                intent.putExtra("Movie", movie1);
                intent.putExtra("MovieList", movieList);
                startActivity(intent);
            }
        }

    }

    /**
     * Callbacks from the control glue. It keeps the playlist it was built with, which shadows the
     * fragment's field, and the playlist moves below need that playlist to be non-null.
     */
    public final class PlaybackControlsListener implements MoviePlaybackFragment2.PlaybackControls {
        public final MoviePlaylist movieList;

        public PlaybackControlsListener(MoviePlaylist movieList1) {
            movieList = movieList1;
        }

        /**
         * Hides the controls without animation and opens a list of audio tracks plus an off item.
         * Labels are numbered with cc across all audio tracks, for example "1 English", "2", or
         * "3" followed by the CC string for a CEA-608 track with no language. This order matches
         * the flat index selectTrack uses.
         */
        @Override
        public final void onAudioTrackClicked() {

            // hide controls
            hideControlsOverlay(false);

            // find supported audio formats and matching tracks
            List<TrackLabel> labels = new ArrayList<>();
            List<Integer> groups = new ArrayList<>();
            MappingTrackSelector.MappedTrackInfo trackInfo;
            trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {

                // cc counts across every renderer and group, not per group, so the numbers stay
                // unique within the dialog.
                int cc = 0;
                for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                    if (trackInfo.getRendererType(i) == 1) { // audio renderer

                        groups.add(i);
                        TrackGroupArray groupArray = trackInfo.getTrackGroups(i);
                        if (groupArray == null)
                            continue;

                        for (int j = 0; j < groupArray.length; j++) {
                            TrackGroup group = groupArray.get(j);
                            if (group == null)
                                continue;

                            for (int k = 0; k < group.length; k++) {

                                String lgx;
                                Format format = group.getFormat(k);
                                String language = format.language;
                                if (language == null) {
                                    if (format.sampleMimeType.equals("application/cea-608")) {
                                        String type = getContext().getString(R.string.msg_subtitle_cc);
                                        lgx = ++cc + " " + type;

                                    } else {
                                        lgx = String.valueOf(++cc);
                                    }
                                }
                                else {
                                    Locale locale = new Locale(language);
                                    lgx = ++cc + " " + locale.getDisplayLanguage();
                                }

                                labels.add(new TrackLabel(lgx));
                            }
                        }
                    }
                }
            }

            // construct dialog box
            String lgx;
            String[] items;
            List<String> audioList = new ArrayList<>();
            ArrayList<Integer> trackList = new ArrayList<>();

            // Dialog item i maps to trackList.get(i): the label index for a track, or -1 for the
            // off item, which is always last.
            for (int i = 0; i < labels.size(); i++) {
                lgx = labels.get(i).label;
                audioList.add(lgx);
                trackList.add(i);
            }

            // add track off item
            audioList.add(getString(R.string.msg_audio_track_off));
            trackList.add(-1);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_audio);
            items = audioList.toArray(new String[0]);
            builder.setItems(items, new AudioTrackChoiceListener(CatchUpPlaybackFragment.this, trackList));
            dialog = builder.create();
            dialog.show();
            // set transparent background (not dimmed)
            WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
            // The window is not dimmed and gets a black background at alpha 100 of 255 (about
            // 39%), so the video stays visible behind the dialog.
            dialogWindow.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(dialogWindow);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0,0,0)));
        }


        /**
         * Same as the audio dialog but for text renderers (type 3), with a subtitle-off item;
         * numbering starts again at 1.
         */
        @Override
        public final void onCaptionClicked() {

            // hide controls
            hideControlsOverlay(false);

            // find supported subtitle formats for the media item
            List<TrackLabel> labels = new ArrayList<>();
            List<Integer> groups = new ArrayList<>();
            MappingTrackSelector.MappedTrackInfo trackInfo;
            trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {

                int cc = 0;
                for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                    if (trackInfo.getRendererType(i) == 3) { // text renderer

                        groups.add(i);
                        TrackGroupArray groupArray = trackInfo.getTrackGroups(i);
                        if (groupArray == null)
                            continue;

                        for (int j = 0; j < groupArray.length; j++) {

                            TrackGroup group = groupArray.get(j);
                            if (group == null)
                                continue;

                            for (int k = 0; k < group.length; k++) {

                                String lgx;
                                Format format = group.getFormat(k);
                                String language = format.language;
                                if (language == null) {
                                    if (format.sampleMimeType.equals("application/cea-608")) {
                                        String type = getContext().getString(R.string.msg_subtitle_cc);
                                        lgx = ++cc + " " + type;

                                    } else {
                                        lgx = String.valueOf(++cc);
                                    }
                                }
                                else {
                                    Locale locale = new Locale(language);
                                    lgx = ++cc + " " + locale.getDisplayLanguage();
                                }

                                labels.add(new TrackLabel(lgx));
                            }
                        }
                    }
                }
            }

            // construct dialog box
            String lgx;
            String[] items;
            List<String> subtitleList = new ArrayList<>();
            ArrayList<Integer> trackList = new ArrayList<>();

            for (int i = 0; i < labels.size(); i++) {
                lgx = labels.get(i).label;
                subtitleList.add(lgx);
                trackList.add(i);
            }

            // add subtitle off item
            subtitleList.add(getString(R.string.msg_subtitle_off));
            trackList.add(-1);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_caption);
            items = subtitleList.toArray(new String[0]);
            builder.setItems(items, new SubtitleChoiceListener(CatchUpPlaybackFragment.this, trackList));
            dialog = builder.create();
            dialog.show();
            // set transparent background (not dimmed)
            WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
            dialogWindow.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(dialogWindow);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0,0,0)));
        }


        /**
         * Hides the controls with animation, then shows the shared seek-bar layout for speed. The
         * bar runs from 0 to 800 percent, so up to 8x, and a speed of 1.5 shows as progress 150.
         * The key, change and dismiss listeners each receive this fragment.
         */
        @Override
	    public final void onSpeedUpClicked() {

            // hide controls
            hideControlsOverlay(true);

            // construct dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_speed);
	        builder.setView(R.layout.vod_seekbar_dialog);

            dialog = builder.create();
            dialog.show();

            // set transparent background (not dimmed)
            WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
            dialogWindow.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(dialogWindow);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0,0,0)));

            // initial values
            SeekBar seekBar = dialog.findViewById(R.id.seekbar);
            // The progress is rounded while the label truncates with an int cast, so for some
            // values the two can differ by one percent.
            seekBar.setMax(800);
            seekBar.setProgress(Math.round(playbackSpeed*100));

            final TextView label = dialog.findViewById(R.id.seekbar_value);
            label.setText((int)(playbackSpeed*100)+"%");

            dialog.setOnKeyListener(new ProgressKeyListener(CatchUpPlaybackFragment.this, seekBar));
            seekBar.setOnSeekBarChangeListener(new PlaybackRateSeekListener(CatchUpPlaybackFragment.this, label));
            dialog.setOnDismissListener(new ReleaseDismissListener(CatchUpPlaybackFragment.this));
        }


        /**
         * The same seek-bar dialog for zoomScale, from 0 to 200 percent, with the usage
         * instructions in the summary line; the listeners receive this fragment.
         */
        @Override
        public final void onZoomClicked() {

            // hide-controls
            hideControlsOverlay(true);

            // construct dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_zoom);
	        builder.setView(R.layout.vod_seekbar_dialog);

            dialog = builder.create();
            dialog.show();

            // set transparent background (not dimmed)
            WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
            dialogWindow.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(dialogWindow);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0,0,0)));

            // initial values
            SeekBar seekBar = dialog.findViewById(R.id.seekbar);
            seekBar.setMax(200);
            seekBar.setProgress(Math.round(zoomScale*100));

            TextView title = dialog.findViewById(android.R.id.summary);
            title.setText(getString(R.string.seekbar_instructions));

            final TextView label = dialog.findViewById(R.id.seekbar_value);
            label.setText((int)(zoomScale*100)+"%");

            dialog.setOnKeyListener(new SeekKeyListener(CatchUpPlaybackFragment.this, seekBar));
            seekBar.setOnSeekBarChangeListener(new ScaleSeekListener(CatchUpPlaybackFragment.this, label));
            dialog.setOnDismissListener(new PlaybackDismissListener(CatchUpPlaybackFragment.this));
        }


        /**
         * As onZoomClicked, but for stretchScale, which applyPictureTransform applies only to the
         * horizontal axis.
         */
        @Override
        public final void onAspectClicked() {

            // hide controls
            hideControlsOverlay(true);

            // construct dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_stretch);
            builder.setView(R.layout.vod_seekbar_dialog);

            dialog = builder.create();
            dialog.show();

            // set transparent background (not dimmed)
            WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
            dialogWindow.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(dialogWindow);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0,0,0)));

            // initial values
            SeekBar seekBar = dialog.findViewById(R.id.seekbar);
            seekBar.setMax(200);
            seekBar.setProgress(Math.round(stretchScale*100));

            TextView title = dialog.findViewById(android.R.id.summary);
            title.setText(getString(R.string.seekbar_instructions));

            final TextView label = dialog.findViewById(R.id.seekbar_value);
            label.setText((int)(stretchScale*100)+"%");

            dialog.setOnKeyListener(new PlaybackSpeedKeyListener(CatchUpPlaybackFragment.this, seekBar));
            seekBar.setOnSeekBarChangeListener(new LevelSeekListener(CatchUpPlaybackFragment.this, label));
            dialog.setOnDismissListener(new DialogDismissListener(CatchUpPlaybackFragment.this));
        }


        /**
         * Shows the pin description from describePosition in a centred message dialog. Key presses
         * go to a listener that receives this fragment, and another listener runs on dismiss.
         */
        @Override
        public final void onPivotClicked() {

            // hide controls
            hideControlsOverlay(true);

            Math.round(pinX * 100.0f);
            Math.round(pinY * 100.0f);

            // construct message dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_position);
            String message = describePosition();
            builder.setMessage(message);

            dialog = builder.create();
            dialog.show();

            // set text area properties (center it)
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);

            // set transparent background (not dimmed)
            WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
            dialogWindow.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(dialogWindow);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0,0,0)));

            dialog.setOnKeyListener(new LevelAdjustKeyListener(CatchUpPlaybackFragment.this));
            dialog.setOnDismissListener(new SettingsDismissListener(CatchUpPlaybackFragment.this));
        }


        /**
         * Only the action with index 1 moves to the next playlist item; other indexes are ignored.
         */
        @Override
        public final void onPlaylistAttached(MoviePlaybackFragment2.MultiStateAction action) {
	        if ( action.getIndex() == 1 ) {
		        Movie movie1 = movieList.next();
		        prepareMovie(movie1);
	        }
        }

        /**
         * Advances to the next playlist entry and prepares it in this same player, unlike card
         * clicks, which start a new activity.
         */
        @Override
        public final void onPlaybackResumed() {
            Movie movie1 = movieList.next();
            prepareMovie(movie1);
        }

        /**
         * Steps back to the previous playlist entry and prepares it in place.
         */
        @Override
        public final void onPlaybackStopped() {
            Movie movie1 = movieList.previous();
            prepareMovie(movie1);
        }

        /**
         * Mirrors the focused action's label into the R.id.button_selected text view, returning
         * early if the layout has none. A null action clears the label only when focus moved to
         * another view; with focus unchanged it restores the last action's label.
         */
        @Override
        public final void onActionSelected(Action action) {
            View view = getView();
            TextView selection = view.findViewById(R.id.button_selected);
            if (selection == null) return;

            if (action != null) {
                selectedAction = action;
                selection.setText(action.getLabel1());
                lastFocusedView = view.findFocus();
            } else {
                // clear the label only when the focus moved away
                View focus = view.findFocus();
                if (focus != lastFocusedView) {
                    selection.setText("");
                    lastFocusedView = focus;
                    selectedAction = null;
                } else if (selectedAction != null) {
                    selection.setText(selectedAction.getLabel1());
                }
            }
        }
    }

    /**
     * errorState 0 means errors are still handled. After the dialog it becomes 1, then 2 on exit
     * or 3 on continue, and any non-zero value makes later errors do nothing. lastErrorTime holds
     * the time of the last retried error, or 0 when none counts.
     */
    public final class PlayerEventListener implements Player.Listener {
        public int errorState = 0;
        /**
         * The fragment whose activity the error dialog closes.
         */
        public final CatchUpPlaybackFragment fragment = CatchUpPlaybackFragment.this;
        public long lastErrorTime = 0L;

        /**
         * Forwards each cue update to the activity's subtitle view when one was found.
         */
        @Override
        public final void onCues(CueGroup cueGroup) {
            if (subtitleView != null)
                subtitleView.setCues(cueGroup.cues);
        }

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	        // The speed as a whole percent, so 1.5 becomes 150, shown in a toast that replaces the
	        // previous one.
	        int i = Math.round(100*playbackParameters.speed);
	        StringBuilder text = new StringBuilder(getActivity().getString(R.string.playback_speed))
                    .append(" ").append(i).append("%");
            if (toast != null) toast.cancel();
            toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.show();
            // A report of 1.0 while playbackSpeed asks for something else counts as the speed
            // being refused, but only for items with a positive duration. playbackSpeed then
            // resets to 1.0, and the unable-speed message replaces the speed toast.
            if (playbackParameters.speed == 1.0f && playbackSpeed != 1.0f) {
                if (moviePlayer.readDuration() > 0L) {
                    playbackSpeed = 1.0f;
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(getActivity(), getActivity().getString(R.string.msg_unable_speed), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        /**
         * Maps the error to a string resource, then either shows a continue/exit dialog or shows a
         * toast and retries by preparing the same movie again.
         */
        @Override
        public final void onPlayerError(PlaybackException error) {
            int errorTextResId = -1;
            Throwable rootCause = null;
			boolean rebufferMode = false;

            long timestamp = System.currentTimeMillis();
            // Errors that are not ExoPlaybackException leave errorTextResId at -1 and have no root
            // cause.
            if (error != null && error instanceof ExoPlaybackException) {

                ExoPlaybackException exoError = (ExoPlaybackException) error;
                switch (exoError.type) {
                    case ExoPlaybackException.TYPE_REMOTE:
                        errorTextResId = R.string.pberror_remote;
                        break;
                    case ExoPlaybackException.TYPE_SOURCE:
                        rootCause = exoError.getSourceException();
                        errorTextResId = R.string.pberror_source;
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        rootCause = exoError.getRendererException();
                        errorTextResId = R.string.pberror_renderer;
                    	// An audio decoder that fails to initialize, with no error in the last 10
                    	// s, sets rebufferMode. It is retried like other errors but does not open
                    	// the 10 s window, so the next such failure is also retried.
                    	if (lastErrorTime >= timestamp - 10000
                    			|| !(rootCause instanceof MediaCodecRenderer.DecoderInitializationException)
                    		    || ((MediaCodecRenderer.DecoderInitializationException) rootCause).mimeType == null
                    		    || !((MediaCodecRenderer.DecoderInitializationException) rootCause).mimeType.startsWith("audio"))
                    		break;
                    	rebufferMode = true;
                    	lastErrorTime = 0;
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        rootCause = exoError.getUnexpectedException();
                        errorTextResId = R.string.pberror_unexpected;
                        break;
                    default:
                        errorTextResId = R.string.pberror_default;
                        break;
                }
            }

            Context context = getContext();
            if (context != null) {
                StringBuilder msg = new StringBuilder();
                if (errorTextResId > -1) {
                    msg.append(context.getString(errorTextResId));
                }
                if (error != null) {
                    msg.append("\n").append(error.getMessage());
                }

                // msg2 is taken before the root cause is appended, so the dialog shows the type
                // text and the error's own message but not the cause's.
                String msg2 = msg.toString();
                if (rootCause != null) {
                    msg.append("\n").append(rootCause.getMessage());
                }

                // show error message only once
                long position = moviePlayer.lastPosition;
                long duration = moviePlayer.lastDuration;
                boolean unknownProgress = !(duration > 0 && position > 0);
                // Progress counts as known only when both duration and position are positive, and
                // the end is reached when they are within 2000 ms. Example: duration 3,600,000 and
                // position 3,599,000 are 1000 apart, so the end is reached.
                boolean endOfMediaReached = !unknownProgress && Math.abs(duration - position) < 2000;
				if (errorState == 0) {
                    // The dialog appears when the end is not reached and either this error comes
                    // within 10 s of a retried one or progress is unknown. Example: an error at
                    // minute 10 is retried and stamped, and a second error 4 s later opens the
                    // dialog.
                    if (!endOfMediaReached && (lastErrorTime >= timestamp - 10000 || unknownProgress)) {
                        ErrorDialogClickListener clickListener = new ErrorDialogClickListener();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
                        dialog.setTitle(R.string.pberror_title);
                        dialog.setMessage(msg2);
                        dialog.setPositiveButton(R.string.pberror_button_continue, clickListener);
                        dialog.setNegativeButton(R.string.pberror_button_exit, clickListener);
                        dialog.setOnDismissListener(new DismissListener(this));
                        dialog.create().show();
                        errorState = 1;
                        lastErrorTime = 0;

                    } else {
                        // Otherwise the error is shown as a toast and, unless the item has ended,
                        // the same movie is prepared again; the timestamp is recorded unless
                        // rebufferMode is set.
                        if (toast != null) toast.cancel();
                        toast = Toast.makeText(getActivity(), getActivity().getString(errorTextResId), Toast.LENGTH_LONG);
                        toast.show();
                        // retry playback
                        if (!endOfMediaReached)
                            prepareMovie(movie);
                        if (!rebufferMode)
                            lastErrorTime = timestamp;
                    }
                }
            }
        }

	    /**
	     * Buttons of the error dialog: which is -1 for the positive button and -2 for the negative
	     * one, as DialogInterface defines.
	     */
	    public final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Continue hands the current movie to an external player and sets errorState
                    // to 3.
                    case -1:
                        // continue in an external player
                        errorState = 3;
                        long resumePosition = moviePlayer.lastPosition;
						ExternalPlayer.launch(getActivity(), movie);
						break;

                    // Exit records errorState 2 here.
                    case -2:
                        errorState = 2;
                        break;
                }
            }
        }
    }
}
