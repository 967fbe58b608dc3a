/*
 * Hosts an ExoPlayer with leanback controls for an episode list taken from the launching intent.
 * onCreate reads the services, resume store, episode and list, and puts the list's cursor on that
 * episode. onStart or onResume then builds the player and glue through setupPlayer, which loads
 * the episode via prepareMedia and resolveEpisodeUrl. Every episode switch goes through
 * playEpisode, which first stores the old episode's position with saveEpisodePosition. onPause
 * saves the position, onStop and onDestroy release the player, and the nested EpisodeControls and
 * SeriesPlaybackState turn control clicks and player events into episode switches, track and seek
 * dialogs, and an error dialog.
 */
package com.solrorio.tuner.vod.series;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.ui.SubtitleView;
import androidx.media3.ui.leanback.LeanbackPlayerAdapter;

import app.elbelix.WatchedPositionStore;
import app.json.PortalClient;
import app.playlist.PrefsHelper;
import app.vod.browse.MovieDismissListener;
import app.vod.browse.MovieLevelKeyListener;
import app.vod.browse.PlaybackSeekKeyListener;
import app.vod.browse.SeekBarStepKeyListener;
import app.vod.browse.SeriesDismissCleanupListener;
import app.vod.browse.SeriesDismissListener;
import app.vod.series.AudioTrackClickListener;
import app.vod.series.PercentSeekListener;
import app.vod.series.PlaybackDismissListener;
import app.vod.series.SeekKeyListener;
import app.vod.series.SpeedSeekListener;
import app.vod.series.StepSeekListener;
import app.vod.series.SubtitleTrackClickListener;
import app.wellafen.TvDeviceUtils;
import network.HttpClientFactory;

import com.google.gson.Gson;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.ExternalPlayer;
import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tuner.vod.model.MoviePlaylist;
import com.solrorio.tuner.vod.movies.MoviePlaybackFragment2;
import com.solrorio.tv.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Plays one episode of a series (the "Movie" extra) inside the season's episode list (the
 * "MovieList" extra). Skip next and previous, and the playlist button at the end of an episode,
 * move through that list. The resume position of every episode is kept like a movie's.
 */
public class SeriesPlaybackFragment extends VideoSupportFragment {
    /**
     * Horizontal stretch and zoom steps, the same as for movies; 1.0 is the unscaled size.
     */
    public static final float[] STRETCH_SCALES = {0.75f, 0.88f, 1.0f, 1.18f, 1.33f, 1.5f};
    public static final float[] ZOOM_SCALES = {0.88f, 1.0f, 1.17f, 1.33f, 1.5f};
    /**
     * The stored services, read when the fragment is created.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();

    /**
     * The episode now loaded; saveEpisodePosition stores under its id, so it may change only after
     * the previous episode was saved.
     */
    public Movie movie;
    /**
     * Its cursor, set in onCreate, is the point next and previous move from.
     */
    public MoviePlaylist movieList;
    /**
     * Null from releasePlayer until setupPlayer runs again; onResume and playEpisode test it.
     */
    public ExoPlayer player;
    public DefaultTrackSelector trackSelector;
    public LeanbackPlayerAdapter playerAdapter;
    /**
     * The controls glue; the activity drives it from game controller buttons.
     */
    public MoviePlaybackFragment2 playbackController;
    public SubtitleView subtitleView;
    /**
     * Only the latest dialog; each dialog method replaces it and then adds key and dismiss
     * listeners to it.
     */
    public AlertDialog dialog;
    public Toast toast = null;
    /**
     * The focused view and action at the last selection; onActionSelected uses them to tell a real
     * loss of selection from a focus change.
     */
    public View selectedView;
    public Action selectedAction;
    public WatchedPositionStore resumeStore;
    /**
     * Milliseconds to start the next prepared episode from; 0 means from the start.
     */
    public long resumePosition = 0;
    /**
     * Once set, the episode is stored as watched instead of with a resume position.
     */
    public boolean reachedEnd = false;
    /**
     * 1 is normal speed; the speed dialog starts its bar at this value times 100.
     */
    public float playbackSpeed = 1f;
    /**
     * Zoom scales both axes, while stretch multiplies only the horizontal one, see applyZoom.
     */
    public float zoomScale = 1f;
    public float stretchScale = 1f;
    /**
     * Pivot position as a fraction of the video view's width and height, with 0.5 at the center.
     */
    public float pivotXRatio = 0.5f;
    public float pivotYRatio = 0.5f;
    /**
     * Bound to the looper of the thread that builds the fragment, so posted runnables run on that
     * thread.
     */
    public final Handler handler = new Handler();
    /**
     * On touch screens, hides the controls 5 s after they were shown.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                if (!TvDeviceUtils.isTvDevice(requireActivity()) && isControlsOverlayVisible()) {
                    hideControlsOverlay(true);
                } else {
                    // On TV devices, or when the controls are already hidden, it only drops
                    // pending posts.
                    handler.removeCallbacks(hideRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also replaces IptvServiceLoader.services; resolveEpisodeUrl indexes this copy by the
        // selected service index.
        services = new com.solrorio.tuner.util.IptvServiceLoader(getActivity()).loadServices();
        resumeStore = HttpClientFactory.getInstance().getResumeStore(getActivity());
        // The screen stays on for as long as the playback window is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        movie = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
        movieList = (MoviePlaylist) getActivity().getIntent().getSerializableExtra("MovieList");
        // With no list in the intent, the single episode becomes a one-item list, so the code
        // below always has a list.
        if (movieList == null) {
            movieList = new MoviePlaylist();
            movieList.addMovie(movie);
        }
        // The list's cursor is put on the chosen episode, so next and previous move from it.
        movieList.setCurrentPosition(Math.max(0, indexOfEpisode(movie)));
        // Negative stored values become 0, meaning play from the start.
        resumePosition = Math.max(0, resumeStore.getStartPosition(movie.getId()));
    }

    /**
     * Matches the same object or an equal non-null id; -1 when absent, which onCreate turns into
     * the first position.
     */
    private int indexOfEpisode(Movie episode) {
        for (int i = 0; i < movieList.size(); i++) {
            Movie m = movieList.getPlaylist().get(i);
            if (m == episode || (m.getId() != null && m.getId().equals(episode.getId()))) {
                return i;
            }
        }
        return -1;
    }

    public final void setupPlayer() {
        trackSelector = new DefaultTrackSelector(getActivity());
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());
        // Extension decoders are tried before the platform ones, and decoder fallback lets another
        // decoder take over when one fails to initialise.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        renderersFactory.setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(getActivity(), renderersFactory).setTrackSelector(trackSelector).build();
        subtitleView = (SubtitleView) getActivity().findViewById(R.id.leanback_subtitles);
        // Cues, speed changes and errors from the player go to SeriesPlaybackState.
        player.addListener(new SeriesPlaybackState());

        // The adapter updates the controls' position every 1000 ms.
        playerAdapter = new LeanbackPlayerAdapter(getActivity(), player, 1000);
        // EpisodeControls receives the glue's button callbacks.
        playbackController = new MoviePlaybackFragment2(getActivity(), playerAdapter, new EpisodeControls());
        playbackController.setHost(new VideoSupportFragmentGlueHost(this));
        // prepareMedia sets the title on playbackController, so it must run after the glue is
        // created.
        prepareMedia(movie);
        // The selection listener is set only when the glue uses the transport row presenter.
        if (playbackController.getPlaybackRowPresenter() instanceof PlaybackTransportRowPresenter) {
            setOnItemViewSelectedListener(playbackController.selectedListener);
        }
        playbackController.setSeekEnabled(true);

        // The single controls row is shown through a presenter that maps its class to the glue's
        // row presenter.
        ClassPresenterSelector presenter = new ClassPresenterSelector();
        presenter.addClassPresenter(playbackController.getControlsRow().getClass(), playbackController.getPlaybackRowPresenter());
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
        adapter.add(playbackController.getControlsRow());
        setAdapter(adapter);
    }

    /**
     * Loads an episode into the player and seeks to resumePosition.
     */
    public final void prepareMedia(Movie episode) {
        playbackController.setTitle(episode.getTitle());
        playbackController.setSubtitle(episode.getStudio());
        Uri uri = Uri.parse(resolveEpisodeUrl(episode));
        String userAgent = PrefsHelper.getUserAgent(getActivity());
        // The user agent from the app's settings is sent with the stream requests.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), userAgent);
        // The source factory picks DASH, HLS or a progressive stream from the URI.
        player.setMediaSource(new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri)), true);
        // setMediaSource with true resets the position, so the seek below must come after it and
        // after prepare.
        player.prepare();
        // resumePosition must already be set for this episode; onCreate and playEpisode set it.
        if (resumePosition > 0) {
            playerAdapter.seekTo(resumePosition);
        }
        playbackController.playWhenPrepared();
    }

    /**
     * The stream address of an episode, built like the details screen builds it for the external
     * player: Xtream (1002) "host/series/user/password/id.extension"; a MAC portal (1004) link for
     * the "series/season/episode" command. Other services play the stored URL.
     */
    public final String resolveEpisodeUrl(Movie episode) {
        String host = getActivity().getIntent().getStringExtra("host");
        String username = getActivity().getIntent().getStringExtra("username");
        String password = getActivity().getIntent().getStringExtra("password");
        // An index outside the loaded services, e.g. -1, gives type 0 and so the stored URL.
        int index = PrefsHelper.getSelectedServiceIndex(getActivity());
        int serviceType = index >= 0 && index < services.size() ? services.get(index).getServiceType() : 0;
        if (serviceType == 1002) {
            // For 1002 the stored video URL is the stream id, joined with the intent's host and
            // credentials and the episode's extension.
            return String.format("%s/series/%s/%s/%s.%s", host, username, password,
                    episode.getVideoUrl(), episode.getExtension());
        } else if (serviceType == 1004) {
            // For 1004 the stored URL is split on '/': "55/2/7" gives series 55, season 2 and
            // episode 7, and missing parts become empty strings.
            StringTokenizer token = new StringTokenizer(episode.getVideoUrl(), "/");
            TunerModels.SeriesCmd cmd = new TunerModels.SeriesCmd();
            cmd.type = "series";
            cmd.series_id = token.hasMoreTokens() ? token.nextToken() : "";
            cmd.season_num = token.hasMoreTokens() ? token.nextToken() : "";
            String episodeNum = token.hasMoreTokens() ? token.nextToken() : "";
            // The command JSON is Base64-encoded with the default flags and passed, with the
            // episode number, to the portal client.
            String encoded = Base64.encodeToString(new Gson().toJson(cmd).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            String link = PortalClient.getInstance().createSeriesLink(encoded, episodeNum);
            // If the portal returns no link, the stored URL is played instead.
            if (link != null) {
                return link;
            }
        }
        return episode.getVideoUrl();
    }

    /**
     * Stores where the current episode stopped: a position, or watched in its last 90 s.
     */
    public final void saveEpisodePosition() {
        // Nothing is saved once releasePlayer has cleared the controller, which is why onPause
        // saves before onStop releases.
        if (playbackController == null) return;
        long current = playbackController.getCurrentPosition();
        long duration = playbackController.readDuration();
        // A negative position falls back to the last position kept by the glue.
        if (current < 0) current = playbackController.lastPosition;
        // A position is kept only past the first 10 s and before the last 10 s, or when the
        // duration is unknown (-1). With a duration of 2,400,000 ms, 600,000 is kept, while 5,000
        // and 2,395,000 become 0.
        resumePosition = (duration == -1 || (current > 10000 && current < duration - 10000)) ? current : 0;
        // Within 90 s of the end counts as watched: with that duration, any position above
        // 2,310,000. The flag stays set until playEpisode clears it.
        if (current > 0 && duration > 0 && current > duration - 90000) reachedEnd = true;
        if (reachedEnd) {
            resumeStore.markPending(movie.getId());
        } else {
            resumeStore.savePosition(movie.getId(), resumePosition, duration);
        }
    }

    /**
     * Switches to another episode of the list; null (no such episode) changes nothing.
     */
    public final void playEpisode(Movie episode) {
        if (episode == null || player == null) return;
        // Saves under the old movie's id before movie is replaced.
        saveEpisodePosition();
        movie = episode;
        // Cleared after the save, so the old episode's watched state is not carried over to the
        // new one.
        reachedEnd = false;
        resumePosition = Math.max(0, resumeStore.getStartPosition(episode.getId()));
        prepareMedia(episode);
    }

    /**
     * After a seek from a controller button, shows the controls and restarts their auto-hide.
     */
    public final void onSeekInput() {
        if (!isControlsOverlayVisible()) {
            showControlsOverlay(true);
        }
        // Removing before posting keeps a single pending hide, 5 s after the latest seek.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 5000L);
    }

    public final void applyZoom() {
        View video = getSurfaceView();
        // The horizontal scale is stretch times zoom and the vertical scale is zoom alone; stretch
        // 1.33 with zoom 1.5 gives 1.995 by 1.5.
        float scale = stretchScale * zoomScale;
        // Without zoom the vertical pivot returns to center, and without horizontal scaling the
        // horizontal one does, so a later zoom starts centered.
        if (zoomScale == 1) pivotYRatio = 0.5f;
        if (scale == 1) pivotXRatio = 0.5f;
        // Pivots are set in pixels from the current view size, so a view not yet laid out gets a
        // pivot of 0.
        video.setPivotX(video.getWidth() * pivotXRatio);
        video.setPivotY(video.getHeight() * pivotYRatio);
        video.setScaleX(scale);
        video.setScaleY(zoomScale);
    }

    public final String buildPositionLabel() {
        // With no scaling the picture cannot move, so only that message is shown.
        if (zoomScale == 1 && stretchScale == 1) {
            return getString(R.string.msg_cannot_move);
        }
        // Pivots are read as percents: 0.3 rounds to 30 and shows as left, and 1.0 gives 100, the
        // right edge.
        int pivotX = Math.round(pivotXRatio * 100);
        int pivotY = Math.round(pivotYRatio * 100);
        StringBuilder sb = new StringBuilder(getString(R.string.msg_pic_pos)).append(" ");
        if (pivotX == 50) sb.append(getString(R.string.msg_pin_center));
        else if (pivotX == 0) sb.append(getString(R.string.msg_pin_left_edge));
        else if (pivotX == 100) sb.append(getString(R.string.msg_pin_right_edge));
        else sb.append(getString(pivotX < 50 ? R.string.msg_pin_left : R.string.msg_pin_right));
        sb.append(" / ");
        if (pivotY == 50) sb.append(getString(R.string.msg_pin_center));
        else if (pivotY == 0) sb.append(getString(R.string.msg_pin_top));
        else if (pivotY == 100) sb.append(getString(R.string.msg_pin_bottom));
        else sb.append(getString(pivotY < 50 ? R.string.msg_pin_up : R.string.msg_pin_down));
        return sb.toString();
    }

    /**
     * selectionType indexes all tracks of trackType in renderer, group and track order; -1 turns
     * that track type off. A message id of 0 shows no toast.
     */
    public final void selectTrack(int trackType, int selectionType, int trackSelectMsg, int trackUnselectMsg) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // There is no mapped info before the tracks are known, and then nothing changes.
        if (info == null) return;
        ArrayList<int[]> trackIndices = new ArrayList<>();
        ArrayList<Integer> renderers = new ArrayList<>();
        ArrayList<Format> formats = new ArrayList<>();
        // Flattens every track of the type into one list in renderer, group and track order. One
        // renderer with groups of 2 and 1 tracks gives index 0 for (group 0, track 0), 1 for (0,
        // 1) and 2 for (1, 0).
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) != trackType) continue;
            renderers.add(i);
            TrackGroupArray groups = info.getTrackGroups(i);
            for (int j = 0; j < groups.length; j++) {
                TrackGroup group = groups.get(j);
                for (int k = 0; k < group.length; k++) {
                    trackIndices.add(new int[]{i, j, k});
                    formats.add(group.getFormat(k));
                }
            }
        }
        String message = null;
        if (selectionType >= 0 && selectionType < trackIndices.size()) {
            int[] sel = trackIndices.get(selectionType);
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
            // The override picks one track of one group on that renderer, and the renderer is
            // enabled again in case it was turned off.
            builder.setSelectionOverride(sel[0], info.getTrackGroups(sel[0]),
                    new DefaultTrackSelector.SelectionOverride(sel[1], new int[]{sel[2]}, 0));
            builder.setRendererDisabled(sel[0], false);
            trackSelector.setParameters(builder.build());
            // The message gets the one-based track number and, when the format has a language, its
            // display name in parentheses.
            String language = formats.get(selectionType).language;
            if (trackSelectMsg > 0) {
                message = getString(trackSelectMsg, selectionType + 1,
                        language == null ? "" : " (" + new Locale(language).getDisplayLanguage() + ")");
            }
        } else if (selectionType == -1) {
            // Off disables every renderer of the type, with one parameter update each; other
            // out-of-range values change nothing and show no toast.
            for (int renderer : renderers) {
                trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(renderer, true).build());
            }
            if (trackUnselectMsg > 0) message = getString(trackUnselectMsg);
        }
        if (message != null) {
            // Cancels the previous toast so messages do not queue up.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Names every track of one type for a choice dialog, with "off" last (id -1).
     */
    private void showTrackDialog(int trackType, int titleRes, int offRes, boolean audio) {
        hideControlsOverlay(false);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            for (int i = 0; i < info.getRendererCount(); i++) {
                if (info.getRendererType(i) != trackType) continue;
                TrackGroupArray groups = info.getTrackGroups(i);
                for (int j = 0; j < groups.length; j++) {
                    TrackGroup group = groups.get(j);
                    for (int k = 0; k < group.length; k++) {
                        Format format = group.getFormat(k);
                        // Names count from 1 and add the language or, for CEA-608 tracks without
                        // one, the closed-caption label.
                        String name = String.valueOf(names.size() + 1);
                        if (format.language != null) {
                            name += " " + new Locale(format.language).getDisplayLanguage();
                        } else if ("application/cea-608".equals(format.sampleMimeType)) {
                            name += " " + getString(R.string.msg_subtitle_cc);
                        }
                        // Each id is the track's position in the same traversal order as
                        // selectTrack, so it equals selectTrack's selectionType for that track.
                        ids.add(names.size());
                        names.add(name);
                    }
                }
            }
        }
        // Off is always listed, even with no tracks or no mapped info.
        names.add(getString(offRes));
        ids.add(-1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(titleRes);
        // The audio flag only chooses which click listener receives the ids.
        builder.setItems(names.toArray(new String[0]), audio
                ? new AudioTrackClickListener(this, ids) : new SubtitleTrackClickListener(this, ids));
        dialog = builder.create();
        dialog.show();
        dimOff();
    }

    /**
     * Shows a seek bar dialog at value percent of max, with its key, change and close handlers.
     */
    private SeekBar showSeekDialog(int titleRes, int max, float value) {
        hideControlsOverlay(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(titleRes);
        builder.setView(R.layout.vod_seekbar_dialog);
        dialog = builder.create();
        dialog.show();
        dimOff();
        // The views are looked up after show, because the dialog's content exists only then.
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
        // The bar counts percent: a zoom of 1.17 starts at 117 of a max of 200, so values up to
        // 2.0 can be chosen.
        seekBar.setMax(max);
        seekBar.setProgress(Math.round(value * 100));
        ((TextView) dialog.findViewById(R.id.seekbar_value)).setText((int) (value * 100) + "%");
        TextView instruction = (TextView) dialog.findViewById(android.R.id.summary);
        if (instruction != null) instruction.setText(getString(R.string.seekbar_instructions));
        return seekBar;
    }

    /**
     * Keeps the video visible behind the dialog.
     */
    private void dimOff() {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(lp);
        // Dimming is off, and a background with alpha 100 of 255 shades only the dialog itself.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
    }

    /**
     * Only touch-screen devices get immersive full screen.
     */
    public final void hideSystemUi() {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            // Sticky immersive mode lets a swipe show the bars briefly before they hide again.
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public final void releasePlayer() {
        // Guarded by player, so the second call from onDestroy after onStop does nothing; the
        // cleared fields make onResume build everything anew.
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            playbackController = null;
            playerAdapter = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Always builds a new player; onStop's releasePlayer leaves none from before.
        setupPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips a second build when onStart has already made one.
        if (player == null) {
            setupPlayer();
        }
        getView().setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playbackController != null && playbackController.isPlaying()) {
            playbackController.pause();
        }
        // Saved after pausing, while the controller still exists.
        saveEpisodePosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Drops a pending auto-hide so it cannot run on a destroyed fragment.
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Control clicks of the glue.
     */
    public final class EpisodeControls implements MoviePlaybackFragment2.PlaybackControls {
        @Override
        public void onPlaybackResumed() {
            // Moves to the list's next episode; a null result changes nothing.
            playEpisode(movieList.next());
        }

        @Override
        public void onPlaybackStopped() {
            // Moves to the previous episode of the list; a null result changes nothing.
            playEpisode(movieList.previous());
        }

        @Override
        public void onCaptionClicked() {
            // 3 and 1 are media3's track types for text and audio.
            showTrackDialog(3, R.string.title_select_caption, R.string.msg_subtitle_off, false);
        }

        @Override
        public void onAudioTrackClicked() {
            showTrackDialog(1, R.string.title_select_audio, R.string.msg_audio_track_off, true);
        }

        @Override
        public void onZoomClicked() {
            // A max of 200 allows a zoom of up to 2.0; the listeners get this fragment and the
            // value label.
            SeekBar seekBar = showSeekDialog(R.string.title_select_zoom, 200, zoomScale);
            dialog.setOnKeyListener(new SeekBarStepKeyListener(SeriesPlaybackFragment.this, seekBar, 1));
            seekBar.setOnSeekBarChangeListener(new PercentSeekListener(SeriesPlaybackFragment.this,
                    (TextView) dialog.findViewById(R.id.seekbar_value)));
            dialog.setOnDismissListener(new SeriesDismissCleanupListener(SeriesPlaybackFragment.this, 1));
        }

        @Override
        public void onAspectClicked() {
            // Same 0 to 200 percent range for the horizontal stretch.
            SeekBar seekBar = showSeekDialog(R.string.title_select_stretch, 200, stretchScale);
            dialog.setOnKeyListener(new PlaybackSeekKeyListener(SeriesPlaybackFragment.this, seekBar, 1));
            seekBar.setOnSeekBarChangeListener(new StepSeekListener(SeriesPlaybackFragment.this,
                    (TextView) dialog.findViewById(R.id.seekbar_value)));
            dialog.setOnDismissListener(new MovieDismissListener(SeriesPlaybackFragment.this, 1));
        }

        @Override
        public void onSpeedUpClicked() {
            // A max of 800 allows speeds of up to 8 times.
            SeekBar seekBar = showSeekDialog(R.string.title_select_speed, 800, playbackSpeed);
            dialog.setOnKeyListener(new SeekKeyListener(SeriesPlaybackFragment.this, seekBar));
            seekBar.setOnSeekBarChangeListener(new SpeedSeekListener(SeriesPlaybackFragment.this,
                    (TextView) dialog.findViewById(R.id.seekbar_value)));
            dialog.setOnDismissListener(new PlaybackDismissListener(SeriesPlaybackFragment.this));
        }

        @Override
        public void onPivotClicked() {
            // Shows buildPositionLabel as a centered message; its key listener gets this fragment.
            hideControlsOverlay(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(R.string.title_select_position);
            builder.setMessage(buildPositionLabel());
            dialog = builder.create();
            dialog.show();
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) message.setGravity(Gravity.CENTER);
            dimOff();
            dialog.setOnKeyListener(new MovieLevelKeyListener(SeriesPlaybackFragment.this, 1));
            dialog.setOnDismissListener(new SeriesDismissListener(SeriesPlaybackFragment.this, 1));
        }

        /**
         * At the end of an episode: with the playlist button active, the next episode starts.
         */
        @Override
        public void onPlaylistAttached(MoviePlaybackFragment2.MultiStateAction action) {
            // Set first, so the ended episode is stored as watched when playEpisode saves it.
            reachedEnd = true;
            // Index 1 is the playlist button's active state; in any other state, playback stays on
            // the ended episode.
            if (action.getIndex() == 1) {
                playEpisode(movieList.next());
            }
        }

        @Override
        public void onActionSelected(Action action) {
            // Returns when the view or the label is missing, e.g. once the fragment's view is
            // gone.
            TextView indicator = getView() == null ? null : (TextView) getView().findViewById(R.id.button_selected);
            if (indicator == null) return;
            if (action != null) {
                selectedAction = action;
                indicator.setText(action.getLabel1());
                selectedView = getView().findFocus();
            } else if (getView().findFocus() != selectedView) {
                indicator.setText("");
                selectedView = getView().findFocus();
                selectedAction = null;
            }
        }
    }

    /**
     * Player events. pendingAction is 0 with no error dialog, 1 while it shows, 2 after exit and
     * 3 after continue (the episode goes to the external player).
     */
    public final class SeriesPlaybackState implements Player.Listener {
        /**
         * Stays non-zero after the first error, so later errors show no new dialog while it is
         * set.
         */
        public int pendingAction = 0;
        public final SeriesPlaybackFragment fragment = SeriesPlaybackFragment.this;

        @Override
        public void onCues(CueGroup cueGroup) {
            // setupPlayer may not have found a subtitle view, and then cues are dropped.
            if (subtitleView != null) subtitleView.setCues(cueGroup.cues);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            if (toast != null) toast.cancel();
            // A speed of 1.25 shows as 125%; the previous toast is cancelled first.
            toast = Toast.makeText(getActivity(), getString(R.string.playback_speed) + " "
                    + Math.round(playbackParameters.speed * 100) + "%", Toast.LENGTH_LONG);
            toast.show();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Context context = getContext();
            // No dialog without a context, e.g. once the fragment is detached.
            if (context == null || pendingAction != 0) return;
            pendingAction = 1;
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Continue hands the current episode to the external player.
                        pendingAction = 3;
                        ExternalPlayer.launch(getActivity(), movie);
                    } else {
                        pendingAction = 2;
                    }
                }
            };
            // However the dialog closes, SeriesPlaybackDismissListener runs with this state
            // object.
            new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert)
                    .setTitle(R.string.pberror_title)
                    .setMessage(getString(R.string.pberror_default) + "\n" + error.getMessage())
                    .setPositiveButton(R.string.pberror_button_continue, clickListener)
                    .setNegativeButton(R.string.pberror_button_exit, clickListener)
                    .setOnDismissListener(new SeriesPlaybackDismissListener(this))
                    .show();
        }
    }
}
