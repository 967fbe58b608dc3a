/*
 * Plays one movie in a leanback video fragment. It reads the Movie and a start position from the
 * launching intent, builds an ExoPlayer with its own track selector and load control, and wraps it
 * in a LeanbackPlayerAdapter and the MoviePlaybackFragment2 glue. It then picks a DASH, HLS or
 * progressive source from the URI. PlayerControls answers the glue's buttons with dialogs for
 * zoom, stretch, picture position, speed, audio and subtitles, and PlaybackListener reacts to
 * speed changes, cues and errors. The player is built in onStart or onResume depending on SDK
 * level and released in the matching stop or pause, while onPause writes either a resume position
 * or a pending mark to the WatchedPositionStore.
 */
package com.solrorio.tuner.vod.movies;

import android.annotation.TargetApi;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.SubtitleView;
import androidx.media3.ui.leanback.LeanbackPlayerAdapter;

import app.tv.cards.VodCardPresenter;
import app.vod.browse.MovieCleanupDismissListener;
import app.vod.browse.MovieDismissListener;
import app.vod.browse.MovieLevelKeyListener;
import app.vod.browse.PlaybackSeekKeyListener;
import app.vod.browse.SeekBarDpadListener;
import app.vod.browse.SeekBarStepKeyListener;
import app.vod.browse.SeriesDismissCleanupListener;
import app.vod.browse.SeriesDismissListener;
import app.vod.browse.SubtitleSelectListener;
import app.vod.browse.BrightnessSeekListener;
import app.vod.browse.PlaybackSpeedSeekListener;
import app.vod.browse.AudioTrackSelectListener;
import app.vod.browse.VolumeSeekListener;
import app.elbelix.WatchedPositionStore;
import app.playlist.PrefsHelper;
import app.wellafen.TvDeviceUtils;
import network.HttpClientFactory;

import com.solrorio.tuner.util.ExternalPlayer;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps all playback state in public fields; the dialog listener classes from app.vod.browse
 * receive this fragment as a constructor argument.
 */
public class MoviePlaybackFragment extends VideoSupportFragment {
    /**
     * Set in onCreate from the intent's "Movie" extra. prepareMedia reads its URL, title and
     * studio, and onPause keys the resume store by its id.
     */
    public Movie movie;

    public static final float[] STRETCH_SCALES = {0.75f, 0.88f, 1.0f, 1.18f, 1.33f, 1.5f};
    public static final float[] ZOOM_SCALES = {0.88f, 1.0f, 1.17f, 1.33f, 1.5f};
    /**
     * The one toast on screen. Every place in this class that shows a message cancels the previous
     * toast first, so messages replace each other instead of queueing.
     */
    public Toast toast = null;
    /**
     * Found in the activity layout by setupPlayer; onCues skips it while it is null.
     */
    public SubtitleView subtitleView;
    /**
     * Created by setupPlayer and set back to null by releasePlayer. onResume checks for null to
     * decide whether a new player must be built.
     */
    public ExoPlayer player; //ExoPlayer

    /**
     * Shared by selectTrack and the two track dialogs, which read the current mapped track info
     * from it and write parameters back to it.
     */
    public DefaultTrackSelector trackSelector;
    public LeanbackPlayerAdapter mediaSessionConnector;
    /**
     * Its lastPosition and lastDuration fields are the positions that the error handler, the error
     * dialog and onPlaylistAttached work from.
     */
    public MoviePlaybackFragment2 playbackGlue;
    public PlayerControls controlsCallback;
    /**
     * The most recently built control dialog; each PlayerControls dialog handler overwrites it.
     */
    public AlertDialog dialog;
    /**
     * Together with selectedAction, records which focused view and action last set the
     * selected-button label. onActionSelected uses this to keep the label when a null action
     * arrives for the same view.
     */
    public View selectedView;
    public Action selectedAction;
    /**
     * Milliseconds to seek to when media is prepared; 0 means start near the beginning. It is set
     * from the store in onCreate, from the glue after an error or on Continue, and recomputed in
     * onPause.
     */
    public long resumePosition = 0;
    public WatchedPositionStore resumeStore;
    /**
     * Once true, onPause marks the movie as pending in the store instead of saving a position.
     */
    public boolean reachedEnd = false;
    public float playbackSpeed = 1f;
    /**
     * Read by applyZoom: zoomScale scales both axes, while stretchScale multiplies only the
     * horizontal scale.
     */
    public float zoomScale = 1f;
    public float stretchScale = 1f;
    /**
     * Pivot as a fraction of the video view's width and height, where 0.5 is the centre.
     * buildPositionLabel turns these into percentages for the position dialog.
     */
    public float pivotXRatio = 0.5f;
    public float pivotYRatio = 0.5f;
    /**
     * Bound to the looper of the thread that constructs the fragment. onResume posts hideRunnable
     * on it, and onDestroy removes any pending post.
     */
    public final Handler handler = new Handler();
    /**
     * Only acts on non-TV devices, and only while the controls overlay is visible; otherwise it just drops any pending
     * copy of itself. requireActivity throws once the fragment is detached, which the catch
     * absorbs.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                if (!TvDeviceUtils.isTvDevice(requireActivity())) {
                    if(isControlsOverlayVisible())
                        hideControlsOverlay(true);
                    else
                        handler.removeCallbacks(hideRunnable);
                }else{
                    handler.removeCallbacks(hideRunnable);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the whole player stack and the rows the fragment shows. It must run before
     * prepareMedia, selectTrack or any dialog, since player, trackSelector, mediaSessionConnector
     * and playbackGlue are only assigned here. The order matters: the glue needs the adapter, and
     * prepareMedia needs the glue for titles and seeking.
     */
    public final void setupPlayer() {
        Context context = getActivity();
        Context appContext = context == null ? null : context.getApplicationContext();

        // The initial bitrate estimates follow the network's country, or the locale's when the
        // network gives none.
        new DefaultBandwidthMeter.Builder(appContext)
                .setSlidingWindowMaxWeight(2000)
                .setResetOnNetworkTypeChange(true)
                .build();

        trackSelector = new DefaultTrackSelector(getActivity());
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());
        // Extension decoders bundled with the app are preferred over platform ones. With fallback
        // enabled, a decoder that fails to initialise lets the renderer try the next one.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        renderersFactory.setEnableDecoderFallback(true);
        // The allocator trims its unused memory when the player resets and hands out buffers of
        // the library's default segment size.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Loading continues until at least 60 s and at most 36,000,000 ms (ten hours) of media are
        // buffered. Playback starts after 2.5 s and resumes after a rebuffer at 3.5 s. Because
        // time is not prioritised over size, the 13,107,200-byte (12.5 MiB) target can stop
        // loading before the 60 s minimum. Two seconds of back buffer are kept, counted from the
        // position rather than the last keyframe.
        final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                60000,
                36000000,
                2500,
                3500)
                .setTargetBufferBytes(13107200)
                .setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(2000, false).build();

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(getActivity(), renderersFactory);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setLoadControl(loadControl);
        player = playerBuilder.build();
        // The subtitle view belongs to the hosting activity's layout, so the lookup goes through
        // getActivity rather than the fragment's own view.
        subtitleView = (SubtitleView) getActivity().findViewById(R.id.leanback_subtitles);

        PlaybackListener listener = new PlaybackListener();
        player.addListener(listener);

        // The adapter refreshes position and buffering for the glue every 1000 ms.
        mediaSessionConnector = new LeanbackPlayerAdapter(getActivity(), player, 1000);
        controlsCallback = new PlayerControls();
        playbackGlue = new MoviePlaybackFragment2(getActivity(), mediaSessionConnector, controlsCallback);
        playbackGlue.setHost(new VideoSupportFragmentGlueHost(this));
        // Asks the glue to start as soon as the player reports it is prepared; prepareMedia
        // repeats this request after each new source.
        playbackGlue.playWhenPrepared();

        // Uses the movie read in onCreate, which must be non-null here.
        prepareMedia(movie);

        // Install the selection relay for the control bars of the transport row presenter, which
        // report the focused control as the selected item of the controls row.
        MoviePlaybackFragment2 glue = playbackGlue;
        PlaybackRowPresenter rowPresenter = glue.getPlaybackRowPresenter();
        if (rowPresenter instanceof PlaybackTransportRowPresenter) {
            setOnItemViewSelectedListener(glue.selectedListener);
        }
        playbackGlue.setSeekEnabled(true);

        // Setup list row presenter.
        final ClassPresenterSelector presenter = new ClassPresenterSelector();
        // The key is the controls row's runtime class, so the selector gives that row the glue's
        // playback row presenter and gives any ListRow a ListRowPresenter.
        presenter.addClassPresenter(playbackGlue.getControlsRow().getClass(), playbackGlue.getPlaybackRowPresenter());
        presenter.addClassPresenter(ListRow.class, new ListRowPresenter());

        // Setup the array adapter with list rows.
        final ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
        adapter.add(playbackGlue.getControlsRow());
        ArrayObjectAdapter auxAdapter = new ArrayObjectAdapter(new VodCardPresenter());
        if (auxAdapter.size() > 0) {
            ListRow auxList = new ListRow(
                    new HeaderItem(0, getString(R.string.related_movies)), auxAdapter);
            adapter.add(auxList);
            setOnItemViewClickedListener(new ItemClickListener());
        }
        setAdapter(adapter);
    }

    /**
     * Sets the title texts and a new media source on the existing player, then seeks to
     * resumePosition or near the start. It is called from setupPlayer and again from onPlayerError
     * to retry at the last known position. It needs player, playbackGlue and mediaSessionConnector
     * to be built already.
     */
    public final void prepareMedia(Movie movie) {
        playbackGlue.setTitle(movie.getTitle());
        playbackGlue.setSubtitle(movie.getStudio());

        playbackGlue.setSeekEnabled(true);
        Uri uri = Uri.parse(movie.getVideoUrl());
        uri.toString();

        // Pick the media source by the content type of the URI.
        String userAgent = PrefsHelper.getUserAgent(getActivity());
        // The type is inferred mainly from the path's extension: a path ending in .mpd gives 0 and
        // one ending in .m3u8 gives 2. Anything else, for example .mp4 or an unknown type, takes
        // the progressive branch.
        int type = Util.inferContentType(uri);

        final MediaSource videoSource;
        if(type==0){
            // DASH
            FragmentActivity context = getActivity();
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
            final DashMediaSource.Factory dashMediaSource = new DashMediaSource.Factory(dataSourceFactory);
            videoSource = dashMediaSource.createMediaSource(MediaItem.fromUri(uri));
        }else if (type==2) {
            // HLS
            final DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(73, true);
            FragmentActivity context = getActivity();
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
            final HlsMediaSource.Factory hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory);
            hlsMediaSource.setExtractorFactory(hlsExtractorFactory);
            videoSource = hlsMediaSource.createMediaSource(MediaItem.fromUri(uri));
        }else{
            // Progressive
            FragmentActivity context = getActivity();
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
            final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // Widens the byte range a TS extractor scans for timestamps when it works out a
            // stream's duration.
            extractorsFactory.setTsExtractorTimestampSearchBytes(282000);
            // Lets formats without a seek index, such as MP3 or ADTS streams, be seeked by
            // assuming a constant bitrate.
            extractorsFactory.setConstantBitrateSeekingEnabled(true);
            extractorsFactory.setTsExtractorFlags(89);
            final DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            final MediaItem mediaItem = MediaItem.fromUri(uri);
            // The factory's DRM provider builds a session manager only when the media item carries
            // a DRM configuration; otherwise DRM is unsupported.
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .setContinueLoadingCheckIntervalBytes(1048576)
                    .createMediaSource(mediaItem);
        }
        // true resets the position to the default, so a resume point only takes effect through the
        // seek that follows.
        player.setMediaSource(videoSource, true);
        player.prepare();
        // A stored position is applied through the adapter; without one, the glue seeks to 100 ms.
        if (resumePosition > 0)
            mediaSessionConnector.seekTo(resumePosition);
        else {
            playbackGlue.seekTo(100);
        }
        playbackGlue.playWhenPrepared();
    }

    /**
     * Applies zoom and stretch as view transforms on the surface view, without changing its
     * layout: scaleX is stretch × zoom and scaleY is zoom alone. For example, zoom 1.33 and
     * stretch 1.18 give scaleX ≈ 1.57 and scaleY 1.33. On a 1920×1080 view with pivotXRatio 0.25,
     * the pivot lands at x = 480. A pivot snaps back to the centre on any axis whose scale is 1,
     * so an unscaled axis is never shifted.
     */
    public final void applyZoom() {
        View video = getSurfaceView();
        final int vh = video.getHeight();
        final int vw = video.getWidth();
        float scale = stretchScale * zoomScale;
        if (zoomScale == 1) pivotYRatio = 0.5f;
        if (scale == 1) pivotXRatio = 0.5f;
        video.setPivotX(vw * pivotXRatio);
        video.setPivotY(vh * pivotYRatio);
        video.setScaleX(scale);
        video.setScaleY(zoomScale);
    }

    /**
     * Collects every track of the given renderer type as (renderer, group, track) triples in one
     * flat list, then applies the choice by its position in that list. An index of 0 or more
     * overrides the selection to that single track and re-enables its renderer; -1 disables every
     * renderer of the type; other negative values change no parameters. A message id of 0 or less
     * suppresses the toast.
     */
    public final void selectTrack(int trackType, int selectionType, int trackSelectMsg, int trackUnselectMsg) {

        // The three lists run in parallel: entry n of trackIndices and of trackFormat describe the
        // same track. This numbering follows the same renderer, group and track order in which the
        // audio and caption dialogs list their entries.
        final List<int[]> trackIndices = new ArrayList();
        final List<Integer> trackRenderer = new ArrayList();
        final List<Format> trackFormat = new ArrayList();

        // Prepare a map of all the available tracks of the selected type
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        boolean wasPlaying = playbackGlue.isPlaying();
        // The mapped info is null until the selector has mapped tracks for the current source; in
        // that case nothing changes and no toast appears.
        if (mappedTrackInfo == null) {
            return;
        }
        int rendererCount = mappedTrackInfo.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            if (mappedTrackInfo.getRendererType(i) == trackType) {
                // The renderer is recorded even when it has no groups, so the -1 path still
                // reaches it.
                trackRenderer.add(i);
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                if (trackGroups == null)
                    continue;
                for (int j = 0; j < trackGroups.length; j++) {
                    TrackGroup trackGroup = trackGroups.get(j);
                    if (trackGroup == null)
                        continue;
                    for (int k = 0; k < trackGroup.length; k++) {
                        int[] indices = new int[3];
                        indices[0] = i;
                        indices[1] = j;
                        indices[2] = k;
                        // Add the renderer, group, and track indices to the list
                        trackIndices.add(indices);
                        trackFormat.add(trackGroup.getFormat(k));
                    }
                }
            }
        }
        StringBuilder trackMsg = new StringBuilder();
        if (selectionType >= 0) {
            // selectionType must be below the number of collected tracks, or get throws.
            int[] selectedIndexArray = trackIndices.get(selectionType);
            DefaultTrackSelector.SelectionOverride override =
                    new DefaultTrackSelector.SelectionOverride(
                            selectedIndexArray[1], new int[]{selectedIndexArray[2]}, 0);

            DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
            Format format = trackFormat.get(selectionType);
            String language;
            if (format.language == null) {
                language = "";
            }
            else {
                // getDisplayLanguage names the code in the device's default language; on an
                // English device, "de" gives the suffix " (German)".
                Locale loc = new Locale(format.language);
                String currLang = loc.getDisplayLanguage();
                language = " (" + currLang + ")";
            }

            // The override is tied to this renderer's current group array, so it applies only
            // while that mapping stays the same.
            builder.setSelectionOverride(selectedIndexArray[0], mappedTrackInfo.getTrackGroups(selectedIndexArray[0]), override);
            builder.setRendererDisabled(selectedIndexArray[0], false);
            trackSelector.setParameters(builder.build());

            if(trackSelectMsg>0) {
                // The message receives a 1-based number, so list index 0 is announced as track 1,
                // followed by the language suffix.
                String trackText = getActivity().getString(trackSelectMsg, selectionType + 1, language);
                trackMsg.append(trackText);
            }
        } else if (selectionType == -1) {
            // Disable every renderer of this track type
            if (trackIndices.size() > 0) {
                for(int i=0; i<trackRenderer.size(); i++) {
                    // Each renderer is disabled in its own round, building on the parameters the
                    // previous round set.
                    DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
                    builder.setRendererDisabled(trackRenderer.get(i), true);
                    trackSelector.setParameters(builder.build());
                }
            }
            if(trackUnselectMsg>0) {
                String trackText = getActivity().getString(trackUnselectMsg);
                trackMsg.append(trackText);
            }
        }
        // Show a message indicating the current track
        if (trackMsg.length() > 0) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), trackMsg, Toast.LENGTH_LONG);
            toast.show();
        }
        // Text tracks
        if(trackType==3) {
            // Only text-track changes lead to the pause and play pair, and only when playback was
            // running before the call; a paused player stays paused.
            if (wasPlaying) {
                playbackGlue.pause();
                playbackGlue.play();
            }
        }
    }


    /**
     * Player events: cues, playback speed changes and errors.
     */
    public final class PlaybackListener implements Player.Listener {

        /**
         * Error-dialog state: 0 while no dialog has been shown, 1 once shown, 3 after Continue and
         * 2 after Exit. Any nonzero value makes onPlayerError ignore all later errors.
         */
        public int approvalRequested = 0;
        /**
         * The fragment whose activity the error dialog closes.
         */
        public final MoviePlaybackFragment fragment = MoviePlaybackFragment.this;
        /**
         * Wall-clock time of the last automatic retry. An error within 10 s of it goes to the
         * dialog instead of another retry, and 0 clears that window.
         */
        public long lastRecoveryTime = 0;

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // A speed of 1.25 becomes 125 and is shown as the speed label followed by "125%".
            int percentFactor = Math.round(playbackParameters.speed * 100);
            StringBuilder builder = new StringBuilder();
            builder.append(getActivity().getString(R.string.playback_speed))
                    .append(" ")
                    .append(percentFactor)
                    .append("%");
            // Show playback speed change on top of the screen.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), builder, Toast.LENGTH_LONG);
            toast.show();

            // A reset to 1x while playbackSpeed still holds another value, with a known duration,
            // is taken as a failed speed change. The stored speed returns to 1 and a failure toast
            // replaces the percentage toast.
            if (playbackParameters.speed == 1f && playbackSpeed != 1f) {
                if (playbackGlue.readDuration()>0) {
                    // Failed ending playback speed change.
                    playbackSpeed = 1f;
                    if(toast != null) toast.cancel();
                    toast = Toast.makeText(getActivity(), getActivity().getString(R.string.msg_unable_speed), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        @Override
        public final void onPlayerError(PlaybackException e) {
            int errorMessage = -1;
            Throwable errorDetail = null;
            boolean recovering = false;
            long now = System.currentTimeMillis();
            if (e != null && e instanceof ExoPlaybackException) {
                ExoPlaybackException wde = (ExoPlaybackException) e;
                switch (wde.type) {
                    case 3: // remote
                        errorMessage=R.string.pberror_remote;
                        break;
                    case 1: // renderer
                        errorDetail
                                = wde.getRendererException();
                        errorMessage=R.string.pberror_renderer;
                        // An audio decoder that fails to initialise, with no retry in the last 10
                        // s, counts as recovering. lastRecoveryTime is cleared here and is not
                        // restamped below, so a repeat of this failure can retry again instead of
                        // opening the dialog.
                        if (lastRecoveryTime < now-10000 && errorDetail instanceof MediaCodecRenderer.DecoderInitializationException) {
                            String mineType = ((MediaCodecRenderer.DecoderInitializationException) errorDetail).mimeType;
                            if (mineType!=null && mineType.startsWith("audio")) {
                                recovering = true;
                                lastRecoveryTime = 0;
                            }
                        }
                        break;
                    case 2: // unexpected
                        errorDetail = wde.getUnexpectedException();
                        errorMessage=R.string.pberror_unexpected;
                        break;
                    case 0: // source
                        errorDetail = wde.getSourceException();
                        errorMessage=R.string.pberror_source;
                        break;
                    default:
                        errorMessage=R.string.pberror_default;
                }
            }

            Context context = getContext();
            if (context != null) {
                StringBuilder errorMsg = new StringBuilder();

                if (errorMessage>-1) {
                    errorMsg.append(context.getString(errorMessage));
                }
                if (e != null) {
                    errorMsg.append("\n");
                    errorMsg.append(e.getMessage());
                }
                // The summary is captured before the cause's message is appended, so the dialog
                // shows the type text and the exception message only.
                String errorSummary = errorMsg.toString();
                if (errorDetail != null) {
                    errorMsg.append("\n").append(errorDetail.getMessage());
                }
                long currentPosition = playbackGlue.lastPosition;
                long totalLength = playbackGlue.lastDuration;
                // A position or duration of 0 or less counts as unknown. For example, duration
                // 5,400,000 and position 5,399,000 leave a 1,000 ms gap, so isEnding is true.
                boolean unknownLength = totalLength<=0 || currentPosition<=0;
                boolean isEnding = !unknownLength && Math.abs(totalLength-currentPosition) < 2000;
                // Only while no error dialog has been shown yet
                if (approvalRequested == 0) {
                    if(!isEnding && (lastRecoveryTime >= now-10000 || unknownLength)) {
                        DialogClickListener clickListener = new DialogClickListener();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);

                        builder.setTitle(R.string.pberror_title);
                        builder.setMessage(errorSummary);
                        builder.setPositiveButton(R.string.pberror_button_continue, clickListener);
                        builder.setNegativeButton(R.string.pberror_button_exit, clickListener);
                        builder.setOnDismissListener(new PlaybackDismissListener(this));

                        builder.create().show();
                        approvalRequested=1;
                        lastRecoveryTime = 0;
                    }else{
                        if(toast!=null) toast.cancel();
                        toast = Toast.makeText(getActivity(), getActivity().getString(errorMessage), Toast.LENGTH_LONG);
                        toast.show();
                        if (isEnding) {
                            // Stop requesting
                            reachedEnd = true;
                        }else {
                            //Resume playback
                            resumePosition = currentPosition;
                            // Retries by rebuilding the source and seeking to the position
                            // captured before the error.
                            prepareMedia(movie);
                        }
                        if(!recovering)
                            lastRecoveryTime = now;
                    }
                }
            }
        }

        @Override
        public final void onCues(CueGroup cueGroup) {
            List<Cue> list = cueGroup.cues;
            if (subtitleView != null)
                subtitleView.setCues(list);
        }

        /**
         * Continue stores the glue's last position and hands the movie to ExternalPlayer.launch;
         * Exit only records state 2. Other buttons change nothing.
         */
        public final class DialogClickListener implements DialogInterface.OnClickListener {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        approvalRequested = 3;
                        resumePosition = playbackGlue.lastPosition;
                        ExternalPlayer.launch(getActivity(), movie);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        approvalRequested = 2;
                        break;
                }
            }
        }
    }

    /**
     * Text of one entry in the audio or subtitle choice dialogs.
     */
    public static final class TrackLabel {

        public final String label;

        public TrackLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Acts only on devices with a touchscreen. Status and navigation bars are hidden in sticky
     * immersive mode, where a swipe shows them briefly before they hide again. getView must be
     * non-null here.
     */
    public final void hideSystemUi() {

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            View view = getView();
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Drops the glue, adapter, track selector and controls together with the player, so
     * setupPlayer must run again before any playback call. A second call after release does
     * nothing.
     */
    public final void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            playbackGlue = null;
            mediaSessionConnector = null;
            controlsCallback = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumeStore = HttpClientFactory.getInstance().getResumeStore(getActivity());
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Movie passed in the launching intent.
        movie = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
        resumePosition = (getActivity().getIntent().getStringExtra("play")!=null
                && getActivity().getIntent().getStringExtra("play").equals("FROMBEGINNING")) ? 0
                : resumeStore.getStartPosition(movie.getId());
        reachedEnd = false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // When Util.SDK_INT is above 23, the player lives from onStart to onStop; otherwise it lives
        // from onResume to onPause.
        if (Util.SDK_INT > 23) {
            setupPlayer();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // On newer SDKs, the null check prevents a second build when onStart has already created
        // the player.
        if (Util.SDK_INT <= 23 || player == null) {
            setupPlayer();
        }
        try {
            if(!TvDeviceUtils.isTvDevice(requireActivity())){
              // On touch devices with the controls showing, the 5 s auto-hide timer restarts.
              // Removing the old callback first leaves only one hide pending.
              if(isControlsOverlayVisible()){
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 5000);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        getView().setBackgroundColor(Color.BLACK);
    }

    @Override
    @TargetApi(24)
    public final void onPause() {
        super.onPause();
        if (playbackGlue != null) {
            if (playbackGlue.isPlaying()) playbackGlue.pause();
        }
        long current = playbackGlue.getCurrentPosition();
        long duration = playbackGlue.readDuration();
        if (current < 0) {
            //unknown current position
            current = playbackGlue.lastPosition;
        }
        // Positions near the start or the end are not kept for resuming.
        if(duration==-1 || (current > 10000 && current < duration - 10000))
            resumePosition=current;
        else
            resumePosition=0;
        // Less than 90 s from the end counts as reaching it; for example, 5,950,000 of 6,000,000
        // leaves 50 s.
        if(current>0 && duration>0 && current>duration-90000)
            reachedEnd = true;
        if(reachedEnd) {
            resumeStore.markPending(movie.getId());
        }else
            resumeStore.savePosition(movie.getId(), resumePosition, duration);
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if(Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public final void onDestroy() {
        // Releasing again is a no-op when onStop has already released. Removing the pending hide
        // keeps it from running after destruction.
        super.onDestroy();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Callbacks from the glue's control row. Each dialog handler first hides the overlay, then
     * shows an undimmed, translucent dialog. Its seek bar or list is handed to a listener class
     * built with this fragment.
     */
    public final class PlayerControls implements MoviePlaybackFragment2.PlaybackControls {

        @Override
        public final void onPlaybackResumed() {
            throw null;
        }

        @Override
        public final void onPlaybackStopped() {
            throw null;
        }

        /**
         * Keeps the label under the controls in step with focus. A non-null action sets the label
         * and remembers the focused view. A null action clears the label only if focus moved to
         * another view; otherwise it restores the remembered action's label.
         */
        @Override
        public final void onActionSelected(Action action) {
            View view = getView();
            TextView selectedIndicator = (TextView) view.findViewById(R.id.button_selected);
            if(selectedIndicator==null) return;

            if (action!=null) {
                selectedAction = action; // grab new even if selected indicator is visible
                selectedIndicator.setText(action.getLabel1());
                selectedView = view.findFocus();
            } else {
                View aView = view.findFocus();
                if (aView!=selectedView) {
                    selectedIndicator.setText("");
                    selectedView = aView;
                    selectedAction = null; // clear for non-action
                }else {
                    // sustain title on selected
                    if(selectedAction!=null)
                        selectedIndicator.setText(selectedAction.getLabel1());
                }
            }
        }

        @Override
        public final void onZoomClicked() {
            hideControlsOverlay(true);

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_zoom);
            builder.setView(R.layout.vod_seekbar_dialog);
            dialog = builder.create();
            dialog.show();
            final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f; // dim off
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));

            // Views from the inflated layout are looked up only after show, because the dialog
            // builds its content when first shown.
            SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
            seekBar.setMax(200);
            seekBar.setProgress(Math.round(zoomScale*100));
            TextView seekBarInstruction = (TextView) dialog.findViewById(android.R.id.summary);
            seekBarInstruction.setText(getString(R.string.seekbar_instructions));
            TextView seekBarValue = (TextView) dialog.findViewById(R.id.seekbar_value);
            seekBarValue.setText((int)(zoomScale*100)+"%");

            dialog.setOnKeyListener(new SeekBarStepKeyListener(MoviePlaybackFragment.this, seekBar, 0));
            seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(MoviePlaybackFragment.this, seekBarValue));
            dialog.setOnDismissListener(new SeriesDismissCleanupListener(MoviePlaybackFragment.this, 0));
        }

        @Override
        public final void onPivotClicked() {
            hideControlsOverlay(true);

            Math.round(pivotXRatio*100);
            Math.round(pivotYRatio*100);

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_position);
            builder.setMessage(buildPositionLabel());
            dialog = builder.create();
            dialog.show();
            TextView mseekBarInstruction = (TextView) dialog.findViewById(android.R.id.message);
            mseekBarInstruction.setGravity(Gravity.CENTER);
            final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f; // dim off
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
            dialog.setOnKeyListener(new MovieLevelKeyListener(MoviePlaybackFragment.this, 0));
            dialog.setOnDismissListener(new SeriesDismissListener(MoviePlaybackFragment.this, 0));
        }

        @Override
        public final void onAspectClicked() {
            hideControlsOverlay(true);

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);

            builder.setTitle(R.string.title_select_stretch);
            builder.setView(R.layout.vod_seekbar_dialog);
            dialog = builder.create();
            dialog.show();

            final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f; // dim off
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));

            SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
            seekBar.setMax(200);
            seekBar.setProgress(Math.round(stretchScale*100));
            TextView seekBarInstruction = (TextView) dialog.findViewById(android.R.id.summary);
            seekBarInstruction.setText(getString(R.string.seekbar_instructions));
            TextView seekBarValue = (TextView) dialog.findViewById(R.id.seekbar_value);
            seekBarValue.setText((int)(stretchScale*100)+"%");

            dialog.setOnKeyListener(new PlaybackSeekKeyListener(MoviePlaybackFragment.this, seekBar, 0));
            seekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(MoviePlaybackFragment.this, seekBarValue));
            dialog.setOnDismissListener(new MovieDismissListener(MoviePlaybackFragment.this, 0));
        }

        @Override
        public final void onSpeedUpClicked() {
            hideControlsOverlay(true);

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContext(),  R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_speed);
            builder.setView(R.layout.vod_seekbar_dialog);

            dialog = builder.create();
            dialog.show();
            final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f; // dim off
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));

            SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
            seekBar.setMax(800);
            seekBar.setProgress(Math.round(playbackSpeed*100));
            TextView seekBarValue = (TextView) dialog.findViewById(R.id.seekbar_value);
            seekBarValue.setText((int)(playbackSpeed*100)+"%");

            dialog.setOnKeyListener(new SeekBarDpadListener(MoviePlaybackFragment.this, seekBar));
            seekBar.setOnSeekBarChangeListener(new PlaybackSpeedSeekListener(MoviePlaybackFragment.this, seekBarValue));
            dialog.setOnDismissListener(new MovieCleanupDismissListener(MoviePlaybackFragment.this));
        }

        @Override
        public final void onAudioTrackClicked() {
            hideControlsOverlay(false);

            final List<TrackLabel> audioChoices = new ArrayList();
            final List<Integer> rendererIndices = new ArrayList();

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            // Check whether the selected content has audio tracks
            if (mappedTrackInfo != null) {
                int audioCount = 0;
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    int rendererType = mappedTrackInfo.getRendererType(i);
                    // Audio renderers
                    if (rendererType == 1) {
                        rendererIndices.add(i);
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                        if (trackGroups == null)
                            continue;
                        for (int j = 0; j < trackGroups.length; j++) {
                            TrackGroup trackGroup = trackGroups.get(j);
                            if (trackGroup == null)
                                continue;
                            for (int k = 0; k < trackGroup.length; k++) {
                                Format format = trackGroup.getFormat(k);
                                String language = format.language;
                                String trackName;
                                if (language == null) {
                                    // A track without a language shows only its number, or its
                                    // number and the CC text when its MIME type is CEA-608. An
                                    // English track listed second reads "2 English".
                                    if (format.sampleMimeType.equals("application/cea-608")) {
                                        trackName = (++audioCount) + " " + getContext().getString(R.string.msg_subtitle_cc);
                                    }else{
                                        trackName = String.valueOf(++audioCount);
                                    }
                                } else {
                                    Locale loc = new Locale(language);
                                    String currLang = loc.getDisplayLanguage();
                                    trackName = (++audioCount) + " " + currLang;
                                }
                                audioChoices.add(new TrackLabel(trackName));
                            }
                        }
                    }
                }
            }

                final List<String> audioNames = new ArrayList<>();
                final ArrayList<Integer> audioIds = new ArrayList<>();
                for (int i = 0; i < audioChoices.size(); i++) {
                    audioNames.add(audioChoices.get(i).label);
                    audioIds.add(i);
                }
                // The off entry is always last, so id -1 follows the track ids 0..n-1. With no
                // tracks, it is the only entry.
                audioNames.add(getString(R.string.msg_audio_track_off));
                audioIds.add(-1);

                // Show a selection dialog
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
                builder.setTitle(R.string.title_select_audio);
                builder.setItems((CharSequence[]) audioNames.toArray(new String[0]),
                        new AudioTrackSelectListener(MoviePlaybackFragment.this, audioIds));
                dialog = builder.create();
                dialog.show();

                // Remove the focus dim overlay after the selection dialog is shown
                final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.dimAmount = 0.0f;
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
        }

        @Override
        public final void onCaptionClicked() {
            hideControlsOverlay(false);

            // Prepare a list of all the available subtitles
            final List<TrackLabel> subtitleChoices = new ArrayList();
            final List<Integer> rendererIndices = new ArrayList();

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            // Check whether the selected content has text tracks
            if (mappedTrackInfo != null) {
                int subtitleCount = 0;
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    int rendererType = mappedTrackInfo.getRendererType(i);
                    // Text renderers
                    if (rendererType == 3) {
                        rendererIndices.add(i);
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                        if (trackGroups == null)
                            continue;
                        for (int j = 0; j < trackGroups.length; j++) {
                            TrackGroup trackGroup = trackGroups.get(j);
                            if (trackGroup == null)
                                continue;
                            for (int k = 0; k < trackGroup.length; k++) {
                                Format format = trackGroup.getFormat(k);
                                String language = format.language;
                                String trackName;
                                if (language == null) {
                                    if (format.sampleMimeType.equals("application/cea-608")){
                                        trackName = (++subtitleCount) + " "+getContext().getString(R.string.msg_subtitle_cc);
                                    }else
                                        trackName = String.valueOf(++subtitleCount);
                                } else {
                                    Locale loc = new Locale(language);
                                    String currLang = loc.getDisplayLanguage();
                                    trackName = (++subtitleCount) + " "+currLang;
                                }
                                subtitleChoices.add(new TrackLabel(trackName));

                            }
                        }
                    }
                }
            }
                final List<String> subtitleNames = new ArrayList<>();
                final ArrayList<Integer> subtitleIds = new ArrayList<>();
                for (int i = 0; i<subtitleChoices.size(); i++) {
                    subtitleNames.add(subtitleChoices.get(i).label);
                    subtitleIds.add(i);
                }
                // The off entry goes last with id -1, after the track ids 0..n-1.
                subtitleNames.add(getString(R.string.msg_subtitle_off));
                subtitleIds.add(-1);

                // Show a selection dialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
                builder.setTitle(R.string.title_select_caption);
                builder.setItems((CharSequence[]) subtitleNames.toArray(new String[0]),
                        new SubtitleSelectListener(MoviePlaybackFragment.this, subtitleIds));
                dialog = builder.create();
                dialog.show();

                // Remove the focus dim overlay after the selection dialog is shown
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.dimAmount = 0.0f;
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
        }

        @Override
        public final void onPlaylistAttached(MoviePlaybackFragment2.MultiStateAction action) {
            long current = playbackGlue.lastPosition;
            long duration = playbackGlue.lastDuration;
            boolean unknownEnd = duration<=0 || current<=0;
            if (!unknownEnd) {
                Math.abs(duration-current);
            }
            if (!unknownEnd) {
                reachedEnd = true; //Will mark as pending
            }

            if (action.getIndex()==1) {
                throw null;
            }
        }
    }

    /**
     * Opens another MoviePlaybackActivity for a clicked Movie card, passing it under the same
     * "Movie" key that onCreate reads. Other item types are ignored.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                RowPresenter.ViewHolder tap,
                                Row row) {

            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                Intent intent = new Intent(getActivity(), MoviePlaybackActivity.class);
                intent.putExtra("Movie", movie);
                startActivity(intent);
            }
        }
    }

    /**
     * Describes the pivot as a horizontal word, " / ", then a vertical word, based on rounded
     * percentages. 50 is the centre, 0 and 100 are the edges, and values in between read as left
     * or right and up or down. With neither zoom nor stretch applied, it returns the cannot-move
     * text instead. For example, pivotXRatio 0.3 and pivotYRatio 1.0 give 30 and 100, which read
     * as left, then bottom.
     */
    public final String buildPositionLabel() {

        if(zoomScale==1 && stretchScale==1){
            return getString(R.string.msg_cannot_move);
        }
        int pivotX = Math.round(pivotXRatio*100);
        int pivotY = Math.round(pivotYRatio*100);

        final StringBuilder sb = new StringBuilder(getString(R.string.msg_pic_pos));
        sb.append(" ");

        if(pivotX==50)
            sb.append(getString(R.string.msg_pin_center)).append(" / ");
        else if(pivotX==0)
            sb.append(getString(R.string.msg_pin_left_edge)).append(" / ");
        else if(pivotX<50)
            sb.append(getString(R.string.msg_pin_left)).append(" / ");
        else if(pivotX==100)
            sb.append(getString(R.string.msg_pin_right_edge)).append(" / ");
        else if(pivotX>50)
            sb.append(getString(R.string.msg_pin_right)).append(" / ");

        if(pivotY==50)
            sb.append(getString(R.string.msg_pin_center));
        else if(pivotY==0)
            sb.append(getString(R.string.msg_pin_top));
        else if(pivotY<50)
            sb.append(getString(R.string.msg_pin_up));
        else if(pivotY==100)
            sb.append(getString(R.string.msg_pin_bottom));
        else if(pivotY>50)
            sb.append(getString(R.string.msg_pin_down));

        return sb.toString();
    }
}
