package app.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.p0_2;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.ui.SubtitleView;

import analytics.AnalyticsListener;

import app.bundle.Format;
import app.bundle.MediaPlayer;
import app.bundle.PlaybackException;
import app.bundle.PlayerConfig;
import app.bundle.VideoSize;
import app.playback.TvInputSessionImpl;
import app.playlist.PrefsHelper;
import app.wellafen.CommonUtils;

import com.galmetix.media.tv.SessionTask;
import com.google.common.collect.ImmutableList;

import config.PlayerDefaults;

import datasource.DefaultDataSource;

import debug.EventLogger;

import events.PlaybackListener;

import extractor.ExtractorFactory;

import hls.HlsOptions;

import prefs.SettingsPrefs;

import source.LoadEventInfo;
import source.MediaLoadData;
import source.TrackGroupArray;

import text.Cue;
import text.CueGroup;

import trackselection.DefaultTrackSelector;
import trackselection.MappingTrackSelector;
import trackselection.TrackSelection;

import tracks.MediaTrack;

import upstream.BufferAllocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds and owns the player and forwards its events to callback and subtitleCallback, both of
 * which are cast to TvInputSessionImpl and must be one.
 */
public final class PlayerManager implements MediaPlayer.Listener, VideoRendererEventListener {

  public final CopyOnWriteArrayList<PlaybackListener> eventListeners;
  public p0_2 player;
  public PlaybackCallback callback;
  public Surface surface;

  public SubtitleHost subtitleCallback;
  public final DefaultTrackSelector trackSelector;

  static {
    // Reading this field forces PlayerDefaults to be initialized when PlayerManager is loaded.
    Object defaults = PlayerDefaults.DEFAULT;
  }

  public interface SubtitleHost {}

  public PlayerManager(Context context, PlaybackCallback playerManager) {

      trackSelector = new DefaultTrackSelector(context);
      DefaultTrackSelector.Parameters.Builder paramsBuilder = trackSelector.h();
      boolean prefAudioPassthrough = PrefsHelper.isAudioPassthroughEnabled(context);
      paramsBuilder.N= prefAudioPassthrough;
      boolean disableHlsTrackSelection2 = false;

      trackSelector.p(new DefaultTrackSelector.Parameters(paramsBuilder));

      // Each preference read falls back to false when settings cannot be read.
      try {
        SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
        disableHlsTrackSelection2 = prefs3.getBoolean("DisableHlsTrackselection", false);
      } catch (Exception e4) {
          e4.printStackTrace();
      }

      if(disableHlsTrackSelection2 == true){
        // These HlsOptions fields are static, so the setting reaches every player in the process.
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
    // ct is the mode 1 value for min and max; mb is the value for unknown modes.
    int ct = 50000;
    int mb = 30000;

      PrefsHelper.getBufferMode(context);

      // Buffer mode: 0 = default, 1 = large, 2 = very long max buffer, 3 = minimal
      int to = PrefsHelper.getBufferMode(context);
      int min = ct;
      int max = min;
      int pw = 2500;
      int rb = 5000;
      // Resulting min/max/pw/rb in ms: mode 0 gives 30000/30000/2500/5000, mode 1
      // 50000/50000/2500/5000, mode 2 50000/36000000 (ten hours)/2500/5000, mode 3
      // 1000/1000/1000/0, any other 30000/30000/2500/5000.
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
      BufferAllocator allocator = new BufferAllocator();
      int loadControlMinBufferMs = min;
      int loadControlMaxBufferMs = max;
      int loadControlPlaybackBufferMs = pw;
      int loadControlRebufferMs = rb;
      int loadControlBufferSize = DefaultLoadControl.l;
      boolean prioritizeTimeOverSizeThresholds = false;
      try {
          SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
          prioritizeTimeOverSizeThresholds = prefs3.getBoolean("PrioritizeTimeOverSizeThresholds", false);
      } catch (Exception e) {
          e.printStackTrace();
      }
      // Every buffer mode above keeps min no larger than max.
      DefaultLoadControl loadControl = new DefaultLoadControl(allocator, loadControlMinBufferMs, loadControlMaxBufferMs, loadControlPlaybackBufferMs, loadControlRebufferMs, -1, prioritizeTimeOverSizeThresholds, 0, false);

      androidx.media3.exoplayer.k_2 rfc = new androidx.media3.exoplayer.k_2(context);
      rfc.c = PrefsHelper.getRendererMode(context);
      rfc.e = true;
      rfc.d = true;



      DefaultDataSource.Factory rsfd = new DefaultDataSource.Factory(context);
      new ExtractorFactory();
      HashMap<String, String> headers = new HashMap<>();
      HashSet<String> tags = new HashSet<>();
      HashMap<Object, Object> crmap = new HashMap<>();
      headers.clear();
      crmap.clear();

      androidx.media3.exoplayer.m_2.b_2 bdp = new androidx.media3.exoplayer.m_2.b_2(context);
      bdp.a(loadControl);
      androidx.media3.exoplayer.q_2 dtrf = new androidx.media3.exoplayer.q_2(rfc);

      bdp.c = dtrf;

      bdp.b(trackSelector);

      PlayerConfig.Builder mafb = new PlayerConfig.Builder(context);


      PlayerConfig mafp = mafb.build();


      player = new p0_2(bdp, null);

      player.J0();

      player.Q(this);

    AudioEventForwarder audioEventForwarder = new AudioEventForwarder();
    player.b(audioEventForwarder);

      boolean enableVideoDebugger = false;
      try {
          SharedPreferences prefs3 = SettingsPrefs.getPreferences(context);
          enableVideoDebugger = prefs3.getBoolean("VideoDebugerEnabled", false);
      } catch (Exception e7) {
          e7.printStackTrace();
      }
      // The event logger is only attached when the debug preference is on.
      if (enableVideoDebugger) {
          EventLogger eventLogger = new EventLogger();
          player.b(eventLogger);
      }

    this.callback = playerManager;
      eventListeners = new CopyOnWriteArrayList<PlaybackListener>();

  }

  @Override
  public final void onPlayerError(PlaybackException error) {


        // For code 1002, player.r() then player.d() run first; the error still goes through the
        // checks below.
        if (error != null && error.errorCode ==1002) {
            player.r();

                player.d();
        }

    // Only ExoPlaybackException errors reach the session.
    if (error != null && error instanceof ExoPlaybackException) {
      ExoPlaybackException playbackError = (ExoPlaybackException) error;

      // 0 = source, 1 = renderer, 2 = unexpected
      switch (playbackError.type) {
        case 0:
          try {
            playbackError.c().getMessage();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case 1:

          try {
            playbackError.b().getMessage();
            // A renderer error with exactly this message returns here, so the session is not told
            // about it.
            if (playbackError
                    .b()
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
            playbackError.d().getMessage();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
      }

      for (PlaybackListener listener : eventListeners) {
      }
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
    ImmutableList<Cue> cueList = cues.a;
    TvInputSessionImpl session = (TvInputSessionImpl) subtitleHost;
    // The view is shown only while the session has captions on and a player; in every other case
    // it is hidden.
    if (session.captionsEnabled && session.subtitleView != null) {

      PlayerManager playerManager = session.player;
      if (playerManager != null) {

        p0_2 exoPlayer1 = playerManager.player;
        exoPlayer1.R0();
        View view = session.subtitleView;

        if (view != null) {
          view.setVisibility(View.VISIBLE);
          SubtitleView subtitleView = session.subtitleView;
          exoPlayer1.R0();
          subtitleView.setCues(exoPlayer1.e0.a);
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

    for (PlaybackListener listener : eventListeners) {

      if ((playWhenReady && playbackState == 4) || (playWhenReady && playbackState == 3)) {
      }
    }

    final TvInputSessionImpl session = (TvInputSessionImpl) callback;


    // Playback states: 1 = idle, 2 = buffering, 3 = ready, 4 = ended
    if (playbackState != session.playerState) {

      // All three timestamps are cleared on every state change, so only the one for the new state
      // holds a time.
      session.lastBufferMs = Long.MIN_VALUE;
      session.lastSeekMs = Long.MIN_VALUE;
      session.lastPauseMs = Long.MIN_VALUE;

      if (playbackState == 3) {

        if(!session.surfaceAttached){
            // Without an attached surface, message 1003 is posted, tagged with the identity hash
            // of the session's player object.
            session.postMessage(1003, System.identityHashCode(session.player));
        }else{
            session.isBuffering = false;
            session.post(new SessionTask(session));
        }

        session.lastBufferMs = SystemClock.elapsedRealtime();

      } else if (playbackState == 1) {

          session.lastSeekMs = SystemClock.elapsedRealtime();

      } else if (playbackState == 4) {

          // Message 1062 is only posted while a current channel is set.
          if(TvInputSessionImpl.currentChannel != null){
              session.postMessage(1062, System.identityHashCode(session.player));
          }

      } else if (playbackState == 2) {

          session.lastPauseMs = SystemClock.elapsedRealtime();

      }

      // Stored last, so the transition work runs once per change, not on repeated reports of the
      // same state.
      session.playerState = playbackState;
    }

    // Runs on every ready report, not only on changes: when any entry of trackInfo.b is 2 and play
    // is requested, the current format's size goes to the session.
    if (playbackState == 3) {

      MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.c;
      boolean isDashVideo = false;

      if (trackInfo != null) {
        for (int i = 0; i < trackInfo.a; i++) {

          if (trackInfo.b[i] == 2) {
            isDashVideo = true;
            break;
          }
        }
      }

      if (isDashVideo && playWhenReady) {

        p0_2 exoPlayer = player;
        exoPlayer.R0();
        Format format = exoPlayer.O;

        if (format != null) {
          ((TvInputSessionImpl) callback).updateVideoSize(format.q, format.r, format.u);
        }

      }

    }

  }

    @Override
    public final void onRenderedFirstFrame() {

        PlaybackCallback playbackCallback = this.callback;
        if (playbackCallback != null) {
            TvInputSessionImpl session = (TvInputSessionImpl) playbackCallback;

            // Runs only while isSeekPending is false and both surfaces are set and attached;
            // setting isSeekPending below keeps later frames from repeating it.
            if(!session.isSeekPending && session.player.surface != null && session.surface != null && session.surfaceAttached){

            // baseTimeMs and latestTimeMs become 1 instead of the clock time when isPending is
            // set.
            long now2 = session.isPending != null ? 1 : System.currentTimeMillis();
            session.baseTimeMs = now2;
            session.latestTimeMs = now2;

            session.isBuffering = false;
            session.post(new SessionTask(session));

            session.isSeekPending = true;
            session.retryCount = 0;
            TvInputSessionImpl tv_player = session;

                    PlayerManager playerManager = tv_player.player;
                    if (playerManager != null) {
                        // Type 2 tracks are cleared first, so each run replaces the list instead
                        // of appending to it.
                        tv_player.removeTracksOfType(2);

                        PlayerManager hand = tv_player.player;
                        int typ = 3;
                        // country is 0 when no type 3 renderer exists or nothing is mapped, so the
                        // loop is skipped and notifyTracks is not called.
                        int country = hand.getTrackGroupCount(hand.getRendererIndex(typ));
                        ArrayList<MediaTrack> tracks = tv_player.trackList;
                        int zeroo = 0;
                        for (int a2 = zeroo; a2 < country; a2++) {
                            PlayerManager playerManager2 = tv_player.player;
                            int acc = playerManager2.getRendererIndex(typ);
                            TrackGroupArray groups = null;
                            MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = playerManager2.trackSelector.c;
                            if (currentMappedTrackInfo != null) {
                                groups = currentMappedTrackInfo.c[acc];
                            }
                            Format wl = groups.a(a2).d[0];
                            String sl = null;
                            if (!TextUtils.isEmpty(wl.c)) {
                                sl = wl.c;
                            }
                            if (sl == null) {
                                sl = null;
                            }
                            // Ids are s0, s1 and so on in group order; an empty language becomes
                            // null.
                            String id = "s" + a2;
                            CommonUtils.assertNotNull(id);

                            String languageTag = sl;
                            int trackType = 2;
                            MediaTrack tvTI = new MediaTrack(trackType, id, languageTag, zeroo, zeroo, zeroo, zeroo, 1.0f);
                            tracks.add(tvTI);

                        }
                        if (country > 0) {
                            tv_player.notifyTracks(tracks);
                        }
                    }
                int what2 = 1025;
                tv_player.handler.sendEmptyMessage(what2);
                   // Static field, so the new threshold applies to all sessions.
                   TvInputSessionImpl.staleThresholdMs = 4000;
            }
        }




    }

  /**
   * Returns 0 for a negative index, missing mapped info, or an index the lookup rejects.
   */
  public final int getTrackGroupCount(int rendererIndex) {

    int trackGroupCount = 0;
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.c;
    if (rendererIndex > -1) {
      if (trackInfo != null) {
        try {
          trackGroupCount = trackInfo.c[rendererIndex].a;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return trackGroupCount;
  }

  /**
   * First renderer with at least one track group whose player.x0 value equals g; -1 if none or
   * nothing is mapped.
   */
  public final int getRendererIndex(int g)
  {
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.c;
    if (trackInfo != null) {
      int i = 0;
      for (; i < trackInfo.a; i++) {
        if ((trackInfo.c[i].a > 0)
            && (player.x0(i) == g)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * index -1 removes this renderer's override for its groups; any other index replaces all the
   * renderer's overrides with one selecting track 0 of that group.
   */
  public final void overrideTrack(int rendererIndex, int index) {
    MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.c;
    // index -1 always passes this bound, since the count is never negative.
    if (trackInfo != null && index < getTrackGroupCount(rendererIndex)) {

      TrackGroupArray trackGroup = trackInfo.c[rendererIndex];
      DefaultTrackSelector.Parameters startTrackSelectionParameters = null;
      // The current parameters are read while holding trackSelector.d.
      synchronized(trackSelector.d) {
        startTrackSelectionParameters = trackSelector.h;
      }
      DefaultTrackSelector.Parameters.Builder builder = new DefaultTrackSelector.Parameters.Builder(startTrackSelectionParameters);
      SparseArray<Map<TrackGroupArray, DefaultTrackSelector.SelectionOverride>> overrides = builder.Q;

      if (index != -1) {

        int[] track22 = {0};
        DefaultTrackSelector.SelectionOverride d22 = new DefaultTrackSelector.SelectionOverride(index, 0, track22);
        Map<TrackGroupArray, DefaultTrackSelector.SelectionOverride> rendererOverrides = overrides.get(rendererIndex);

        if (rendererOverrides != null && !rendererOverrides.isEmpty()) {
          overrides.remove(rendererIndex);
        }

        builder.l(rendererIndex, false);
        builder.m(rendererIndex, trackGroup, d22);

      } else {
        Map<TrackGroupArray, DefaultTrackSelector.SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
        if (rendererOverrides != null) {
          if (rendererOverrides.containsKey(trackGroup)) {

            rendererOverrides.remove(trackGroup);
            if (rendererOverrides.isEmpty()) {
              overrides.remove(rendererIndex);
            }
          }
        }
      }

      // Changes are built on a copy and applied in one call.
      trackSelector.p(new DefaultTrackSelector.Parameters(builder));
    }
  }

  public final int getRendererSupport(int rendererIndex) {

    // Stays -1 when capabilities or mapped info are missing.
    int rendererSupport = -1;
    TrackSelection rendererCapabilities = player.v0().b[rendererIndex];
    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.c;
    if (rendererCapabilities != null && mappedTrackInfo != null) {


      rendererSupport = mappedTrackInfo.c[rendererIndex].b(rendererCapabilities.d());
    }
    return rendererSupport;
  }

  public final void seekTo(long position) {
    p0_2 exoPlayer = player;
    exoPlayer.l0(exoPlayer.M(), 5, position, false);
  }

  public final long getPosition() {
    return player.g0();
  }

  @Override
  public final void onVideoSizeChanged(VideoSize videoSize) {
    PlaybackCallback playbackCallback = callback;
    if (playbackCallback != null) {
      int width = videoSize.a;
      float pixelRatio = videoSize.d;
      ((TvInputSessionImpl) playbackCallback).updateVideoSize(width, videoSize.b, pixelRatio);
    }
  }

  public interface PlaybackCallback {}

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

    /**
     * Audio sink errors are reported to the session as playback errors; codec and load errors are
     * ignored.
     */
    @Override
    public final void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {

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

      // The dropped-frame count goes to onBufferingPercent, the same as in onDroppedFrames.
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

  @Override
  public final void onDroppedFrames(int count, long elapsedMs) {

    if (callback != null) {

      ((TvInputSessionImpl) callback).onBufferingPercent(count);
    }

  }

}
