/*
 * Builds and owns an ExoPlayer configured from stored settings and passes its events on to a TV
 * input session. The constructor reads preferences for audio passthrough, the HLS flags, buffer
 * mode and logging, then assembles the track selector, load control and renderers factory and
 * registers this object and an analytics listener on the player. The callbacks cast callback or
 * subtitleCallback to TvInputSessionImpl and update its state, post messages to it, rebuild its
 * subtitle track list after the first frame, or report errors and video sizes. The helper methods
 * query or override the selector's current track mapping by renderer index, which exists only once
 * tracks are mapped.
 */
package app.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaLibraryInfo;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.SubtitleView;

import app.playback.TvInputSessionImpl;
import app.playlist.PrefsHelper;

import com.galmetix.media.tv.SessionTask;
import com.google.common.collect.ImmutableList;

import hls.HlsOptions;

import prefs.SettingsPrefs;

import tvinfo.TvTrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayerManager implements Player.Listener, VideoRendererEventListener {

  /**
   * Created at the end of the constructor. The callbacks loop over it without acting on its
   * entries.
   */
  public final CopyOnWriteArrayList<Player.Listener> eventListeners;
  public ExoPlayer player;
  /**
   * Must be a TvInputSessionImpl, because every callback casts it to that class and any other
   * implementation throws ClassCastException. Null turns the forwarding off.
   */
  public PlaybackCallback callback;
  public Surface surface;

  /**
   * onCues casts this and reads it without a null check, so it must be set before the player emits
   * cues.
   */
  public SubtitleHost subtitleCallback;
  /**
   * Shared by the player and the track helpers. Its current mapped info is null until tracks are
   * mapped, and the helpers then return -1 or 0 or do nothing.
   */
  public final DefaultTrackSelector trackSelector;

  static {
    // Reading this field forces the media library to be initialized when PlayerManager is loaded.
    Object defaults = MediaLibraryInfo.VERSION;
  }

  /**
   * Has no members, and the value is cast to TvInputSessionImpl where it is used.
   */
  public interface SubtitleHost {}

  public PlayerManager(Context context, PlaybackCallback playerManager) {

      trackSelector = new DefaultTrackSelector(context);
      DefaultTrackSelector.Parameters.Builder paramsBuilder = trackSelector.buildUponParameters();
      boolean prefAudioPassthrough = PrefsHelper.isAudioPassthroughEnabled(context);
      // Passthrough lets the audio renderers play formats the device can only pass on undecoded.
      paramsBuilder.setExceedRendererCapabilitiesIfNecessary(prefAudioPassthrough);
      boolean disableHlsTrackSelection2 = false;

      trackSelector.setParameters(paramsBuilder.build());

      // A failed preference read leaves the flag false.
      try {
        SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
        disableHlsTrackSelection2 = prefs3.getBoolean("DisableHlsTrackselection", false);
      } catch (Exception e4) {
          e4.printStackTrace();
      }

      // HlsOptions fields are static, so each new PlayerManager overwrites them for every HLS
      // source built afterwards.
      if(disableHlsTrackSelection2 == true){
        HlsOptions.disableTrackSelection=true;
      }else{
        HlsOptions.disableTrackSelection=false;
      }
      boolean hlsBypassBlacklist2 = false;
      try {

        SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
        hlsBypassBlacklist2 = prefs3.getBoolean("HlsBypassBlacklist", false);

      } catch (Exception e4) {
        e4.printStackTrace();
      }
      if(hlsBypassBlacklist2 == true){
        HlsOptions.bypassBlacklist=true;
      }else{
        HlsOptions.bypassBlacklist=false;
      }

    Context context222 = context;
    if (context222 != null) {
      ActivityManager activityManager = (ActivityManager) context222.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      if (activityManager != null) {
          activityManager.getMemoryInfo(memoryInfo);
          long chunk = memoryInfo.totalMem / 18;
      }
    }
    // 50000 is what mode 1 ends up with, since that branch keeps the starting values.
    int ct = 50000;
    int mb = 30000;

      PrefsHelper.getBufferMode(context);

      // Buffer mode: 0 = default, 1 = large, 2 = very long max buffer, 3 = minimal
      int to = PrefsHelper.getBufferMode(context);
      int min = ct;
      int max = min;
      int pw = 2500;
      int rb = 5000;
      // Resulting durations in ms as min/max/playback/rebuffer: mode 0 gives
      // 30000/30000/2500/5000, mode 1 gives 50000/50000/2500/5000, mode 2 gives
      // 50000/36000000/2500/5000, mode 3 gives 1000/1000/1000/0, and any other value gives
      // 30000/30000/2500/5000.
      if (to == 0) {
          min = 30000;
          max = min;
          pw = 2500;
          rb = 5000;
      } else if (to != 1) {
          if (to == 2) {
              max = 36000000;
              pw = 2500;
              rb = 5000;
          } else if (to != 3) {
              pw = 2500;
              rb = 5000;
              min = mb;
              max = min;
          } else {
              int k = 0;
              min = 1000;
              max = min;
              pw = 1000;
              rb = k;
          }
      }
      // With trimOnReset true, the allocator frees its memory when the load control resets.
      DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
      int loadControlMinBufferMs = min;
      int loadControlMaxBufferMs = max;
      int loadControlPlaybackBufferMs = pw;
      int loadControlRebufferMs = rb;
      int loadControlBufferSize = DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES;
      boolean prioritizeTimeOverSizeThresholds = false;
      try {
          SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
          prioritizeTimeOverSizeThresholds = prefs3.getBoolean("PrioritizeTimeOverSizeThresholds", false);
      } catch (Exception e) {
          e.printStackTrace();
      }
      // setBufferDurationsMs throws if min is below either playback threshold or max is below min,
      // so any new mode must keep that order. A target of -1 makes the load control derive its
      // byte target from the selected tracks. The zero back buffer keeps no already played media.
      DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(loadControlMinBufferMs, loadControlMaxBufferMs, loadControlPlaybackBufferMs, loadControlRebufferMs).setTargetBufferBytes(-1).setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSizeThresholds).setBackBuffer(0, false).build();

      DefaultRenderersFactory rfc = new DefaultRenderersFactory(context);
      // The extension renderer mode from settings decides whether extension decoders are used and
      // whether they come first.
      rfc.setExtensionRendererMode(PrefsHelper.getRendererMode(context));
      rfc.setEnableAudioTrackPlaybackParams(true);
      // Decoder fallback lets a renderer try the next decoder when the preferred one fails to
      // initialize.
      rfc.setEnableDecoderFallback(true);



      DefaultDataSource.Factory rsfd = new DefaultDataSource.Factory(context);
      new DefaultExtractorsFactory();
      HashMap<String, String> headers = new HashMap<>();
      HashSet<String> tags = new HashSet<>();
      HashMap<Object, Object> crmap = new HashMap<>();
      headers.clear();
      crmap.clear();

      ExoPlayer.Builder bdp = new ExoPlayer.Builder(context);
      bdp.setLoadControl(loadControl);

      bdp.setRenderersFactory(rfc);

      bdp.setTrackSelector(trackSelector);


      player = bdp.build();

      player.addListener(this);

    AudioEventForwarder audioEventForwarder = new AudioEventForwarder();
    // Sends audio sink errors and dropped-frame counts from analytics events to the session.
    player.addAnalyticsListener(audioEventForwarder);

      boolean enableVideoDebugger = false;
      try {
          SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
          enableVideoDebugger = prefs3.getBoolean("VideoDebugerEnabled", false);
      } catch (Exception e7) {
          e7.printStackTrace();
      }
      // EventLogger writes player events to the log and is added only when the setting is on.
      if (enableVideoDebugger) {
          EventLogger eventLogger = new EventLogger();
          player.addAnalyticsListener(eventLogger);
      }

    this.callback = playerManager;
      eventListeners = new CopyOnWriteArrayList<Player.Listener>();

  }

  @Override
  public final void onPlayerError(PlaybackException error) {


        // For code 1002 (behind the live window), the player goes back to the live edge and is
        // prepared again first; the error still goes through the checks below.
        if (error != null && error.errorCode ==1002) {
            player.seekToDefaultPosition();

                player.prepare();
        }

    // Errors that are not ExoPlaybackException get only the 1002 handling above and are never
    // passed to the session.
    if (error != null && error instanceof ExoPlaybackException) {
      ExoPlaybackException playbackError = (ExoPlaybackException) error;

      // 0 = source, 1 = renderer, 2 = unexpected
      switch (playbackError.type) {
        case 0:
          try {
            // The message read only brings failures to light: a null cause throws here, the
            // exception is printed, and the error is still forwarded.
            playbackError.getSourceException().getMessage();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case 1:

          try {
            playbackError.getRendererException().getMessage();
            // A renderer error with exactly this message returns early and is not forwarded. A
            // null message throws inside the comparison, is caught, and the error is forwarded.
            if (playbackError
                    .getRendererException()
                    .getMessage()
                    .equals("Error decoding (see logcat)")) {

              return;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          break;
        case 2:
          try {
            playbackError.getUnexpectedException().getMessage();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
      }

      for (Player.Listener listener : eventListeners) {
      }
      // Every other ExoPlaybackException, including source and unexpected ones, reaches the
      // session when a callback is set.
      if (callback != null) {

        ((TvInputSessionImpl) callback).handlePlaybackError(playbackError);
      }
    }
  }

    @Override
    public final void onPositionDiscontinuity(int reason) {

    }

  @Override
  public final void onCues(CueGroup cues) {
    SubtitleHost subtitleHost = this.subtitleCallback;
    ImmutableList<Cue> cueList = cues.cues;
    TvInputSessionImpl session = (TvInputSessionImpl) subtitleHost;
    // The cues argument is not used, and the view is filled from the player's current cues
    // instead. The view is shown only when the session has captions enabled, a subtitle view and a
    // PlayerManager. In every other case the view, if present, is hidden.
    if (session.captionsEnabled && session.subtitleView != null) {

      PlayerManager playerManager = session.player;
      if (playerManager != null) {

        ExoPlayer exoPlayer1 = playerManager.player;
        View view = session.subtitleView;

        if (view != null) {
          view.setVisibility(View.VISIBLE);
          SubtitleView subtitleView = session.subtitleView;
          subtitleView.setCues(exoPlayer1.getCurrentCues().cues);
          return;
        }
      }
    }

    if (session.subtitleView != null) {
      session.subtitleView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public final void onSurfaceSizeChanged(int width, int height) {


  }

  @Override
  public final void onIsPlayingChanged(boolean isPlaying) {

  }


  @Override
  public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    if (callback == null) {
      return;
    }

    for (Player.Listener listener : eventListeners) {

      if ((playWhenReady && playbackState == 4) || (playWhenReady && playbackState == 3)) {
      }
    }

    final TvInputSessionImpl session = (TvInputSessionImpl) callback;


    // Playback states: 1 = idle, 2 = buffering, 3 = ready, 4 = ended
    if (playbackState != session.playerState) {

      // All three timestamps are cleared and only the one for the new state is stamped, so at most
      // one holds a time. Example: going from buffering to ready leaves lastBufferMs at the
      // current elapsed time and the other two at Long.MIN_VALUE.
      session.lastBufferMs = Long.MIN_VALUE;
      session.lastSeekMs = Long.MIN_VALUE;
      session.lastPauseMs = Long.MIN_VALUE;

      if (playbackState == 3) {

        // Without an attached surface, the session gets message 1003 carrying the identity hash of
        // its PlayerManager. With one, buffering is cleared and a SessionTask runs.
        if(!session.surfaceAttached){
            session.postMessage(1003, System.identityHashCode(session.player));
        }else{
            session.isBuffering = false;
            session.executeOrPostRunnable(new SessionTask(session));
        }

        session.lastBufferMs = SystemClock.elapsedRealtime();

      } else if (playbackState == 1) {

          session.lastSeekMs = SystemClock.elapsedRealtime();

      } else if (playbackState == 4) {

          // The end message is posted only while a current channel is set.
          if(TvInputSessionImpl.currentChannel != null){
              session.postMessage(1062, System.identityHashCode(session.player));
          }

      } else if (playbackState == 2) {

          session.lastPauseMs = SystemClock.elapsedRealtime();

      }

      // Stored so that the next report with the same state skips this block.
      session.playerState = playbackState;
    }

    // Runs on every ready report, not only on changes: when any renderer type is 2 (video) and play
    // is requested, the current format's size goes to the session.
    if (playbackState == 3) {

      MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
      boolean isDashVideo = false;

      if (trackInfo != null) {
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {

          if (trackInfo.getRendererType(i) == 2) {
            isDashVideo = true;
            break;
          }
        }
      }

      if (isDashVideo && playWhenReady) {

        ExoPlayer exoPlayer = player;
        // getVideoFormat is null while no video format is selected, and then no size is sent.
        Format format = exoPlayer.getVideoFormat();

        if (format != null) {
          ((TvInputSessionImpl) callback).updateVideoSize(format.width, format.height, format.pixelWidthHeightRatio);
        }

      }

    }

  }

    @Override
    public final void onRenderedFirstFrame() {

        PlaybackCallback playbackCallback = this.callback;
        if (playbackCallback != null) {
            TvInputSessionImpl session = (TvInputSessionImpl) playbackCallback;

            // All four conditions must hold. isSeekPending is set to true inside, so later first
            // frames do nothing until it is cleared again.
            if(!session.isSeekPending && session.player.surface != null && session.surface != null && session.surfaceAttached){

            // baseTimeMs and latestTimeMs become 1 instead of the clock time when a recording is
            // set.
            long now2 = session.currentRecording != null ? 1 : System.currentTimeMillis();
            session.baseTimeMs = now2;
            session.latestTimeMs = now2;

            session.isBuffering = false;
            session.executeOrPostRunnable(new SessionTask(session));

            session.isSeekPending = true;
            session.retryCount = 0;
            TvInputSessionImpl tv_player = session;

                    PlayerManager playerManager = tv_player.player;
                    if (playerManager != null) {
                        // Entries of type 2 are removed first, and the entries built below use the
                        // same type, so each pass rebuilds them instead of appending duplicates.
                        tv_player.removeTracksOfType(2);

                        PlayerManager hand = tv_player.player;
                        int typ = 3;
                        // Counts the track groups of the first renderer of type 3, which is text
                        // in media3. With no such renderer the index is -1, the count is 0 and no
                        // entries are made.
                        int country = hand.getTrackGroupCount(hand.getRendererIndex(typ));
                        ArrayList<TvTrackInfo> tracks = tv_player.trackList;
                        int zeroo = 0;
                        for (int a2 = zeroo; a2 < country; a2++) {
                            PlayerManager playerManager2 = tv_player.player;
                            int acc = playerManager2.getRendererIndex(typ);
                            TrackGroupArray groups = null;
                            MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = playerManager2.trackSelector.getCurrentMappedTrackInfo();
                            if (currentMappedTrackInfo != null) {
                                groups = currentMappedTrackInfo.getTrackGroups(acc);
                            }
                            Format wl = groups.get(a2).getFormat(0);
                            String sl = null;
                            if (!TextUtils.isEmpty(wl.language)) {
                                sl = wl.language;
                            }
                            if (sl == null) {
                                sl = null;
                            }
                            // Ids are the group indices. Example: two text groups with languages
                            // "en" and empty give s0 with en and s1 with a null language.
                            String id = "s" + a2;
                            Assertions.checkNotNull(id);

                            String languageTag = sl;
                            int trackType = 2;
                            TvTrackInfo tvTI = new TvTrackInfo(trackType, id, languageTag, zeroo, zeroo, zeroo, zeroo, 1.0f);
                            tracks.add(tvTI);

                        }
                        // The session's list is updated only when at least one text group was
                        // found.
                        if (country > 0) {
                            tv_player.updateTrackList(tracks);
                        }
                    }
                int what2 = 1025;
                tv_player.handler.sendEmptyMessage(what2);
                   // staleThresholdMs is static, so this value applies to every session.
                   TvInputSessionImpl.staleThresholdMs = 4000;
            }
        }




    }

  /**
   * Returns 0 for a negative index, when nothing is mapped, or when the lookup throws, for example
   * for an index past the renderer count.
   */
  public final int getTrackGroupCount(int rendererIndex) {

    int trackGroupCount = 0;
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (rendererIndex > -1) {
      if (trackInfo != null) {
        try {
          trackGroupCount = trackInfo.getTrackGroups(rendererIndex).length;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return trackGroupCount;
  }

  /**
   * First renderer with at least one track group whose renderer type equals g; -1 if none or
   * nothing is mapped.
   */
  public final int getRendererIndex(int g)
  {
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (trackInfo != null) {
      int i = 0;
      for (; i < trackInfo.getRendererCount(); i++) {
        if ((trackInfo.getTrackGroups(i).length > 0)
            && (player.getRendererType(i) == g)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Index -1 removes this renderer's override for its groups, and any index from 0 to count - 1
   * selects track 0 of that group. Example: with three groups, index 1 selects group 1, track 0
   * and re-enables the renderer, while index 3 does nothing. -1 always passes the range check,
   * since the count is at least 0.
   */
  public final void overrideTrack(int rendererIndex, int index) {
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (trackInfo != null && rendererIndex > -1 && index < getTrackGroupCount(rendererIndex)) {

      TrackGroupArray trackGroup = trackInfo.getTrackGroups(rendererIndex);
      // The current parameters are read under the selector's lock.
      DefaultTrackSelector.Parameters startTrackSelectionParameters = trackSelector.getParameters();
      DefaultTrackSelector.Parameters.Builder builder = startTrackSelectionParameters.buildUpon();

      if (index != -1) {

        int[] track22 = {0};
        DefaultTrackSelector.SelectionOverride d22 = new DefaultTrackSelector.SelectionOverride(index, track22, 0);

        // Any override of this renderer is dropped before the new one is set.
        builder.clearSelectionOverrides(rendererIndex);

        builder.setRendererDisabled(rendererIndex, false);
        builder.setSelectionOverride(rendererIndex, trackGroup, d22);

      } else {
        if (startTrackSelectionParameters.hasSelectionOverride(rendererIndex, trackGroup)) {
          builder.clearSelectionOverride(rendererIndex, trackGroup);
        }
      }

      // The selector compares the new parameters with the current ones and selects tracks again
      // when they differ.
      trackSelector.setParameters(builder.build());
    }
  }

  /**
   * Returns the position of the renderer's selected group among its mapped groups. The result is
   * -1 when the renderer has no selection, nothing is mapped, or the group is not found.
   */
  public final int getRendererSupport(int rendererIndex) {

    int rendererSupport = -1;
    TrackSelection rendererCapabilities = player.getCurrentTrackSelections().get(rendererIndex);
    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (rendererCapabilities != null && mappedTrackInfo != null) {


      rendererSupport = mappedTrackInfo.getTrackGroups(rendererIndex).indexOf(rendererCapabilities.getTrackGroup());
    }
    return rendererSupport;
  }

  /**
   * position is in milliseconds within the current media item, and the item index is kept.
   */
  public final void seekTo(long position) {
    ExoPlayer exoPlayer = player;
    exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), position);
  }

  public final long getPosition() {
    return player.getCurrentPosition();
  }

  /**
   * Every size change goes to the session along with the pixel ratio, unlike the ready-state path,
   * which also needs a video renderer and playWhenReady.
   */
  @Override
  public final void onVideoSizeChanged(VideoSize videoSize) {
    PlaybackCallback playbackCallback = callback;
    if (playbackCallback != null) {
      int width = videoSize.width;
      float pixelRatio = videoSize.pixelWidthHeightRatio;
      ((TvInputSessionImpl) playbackCallback).updateVideoSize(width, videoSize.height, pixelRatio);
    }
  }

  /**
   * Has no members, and callers pass a TvInputSessionImpl, which the callbacks cast to.
   */
  public interface PlaybackCallback {}

  /**
   * Of these callbacks, only audio sink errors and dropped frames reach the session. The
   * dropped-frame count is passed to onBufferingPercent unchanged.
   */
  public final class AudioEventForwarder implements AnalyticsListener
  {

    @Override
    public final void onLoadError(
        AnalyticsListener.EventTime eventTime,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData,
        IOException error,
        boolean wasCanceled)
    {
    }

    @Override
    public final void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {

      // A sink error goes through the same session handler as player errors.
      PlaybackCallback callback = PlayerManager.this.callback;
      if (callback != null) {

        ((TvInputSessionImpl) callback).handlePlaybackError(audioSinkError);
      }

    }

    @Override
    public final void onAudioUnderrun(
        AnalyticsListener.EventTime eventTime,
        int bufferSize,
        long bufferSizeMs,
        long elapsedSinceLastFeedMs
        )
    {
    }

    @Override
    public final void onAudioCodecError(AnalyticsListener.EventTime eventTime, Exception audioCodecError) {}

    @Override
    public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrameCount, long elapsedMs)
    {

      PlaybackCallback callback = PlayerManager.this.callback;
      if (callback != null) {

        ((TvInputSessionImpl) callback).onBufferingPercent(droppedFrameCount);
      }
    }

    @Override
    public final void onBandwidthEstimate(
        AnalyticsListener.EventTime eventTime,
        int trackGroupIndex,
        long mediaStartTimeMs,
        long loadDurationMs)
    {
    }
  }

  /**
   * Same forwarding as the analytics callback: the raw count goes to onBufferingPercent.
   */
  @Override
  public final void onDroppedFrames(int count, long elapsedMs) {

    if (callback != null) {

      ((TvInputSessionImpl) callback).onBufferingPercent(count);
    }

  }

}
