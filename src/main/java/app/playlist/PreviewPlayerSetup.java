package app.playlist;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import app.stream.resolve.StreamUrlResolver;

import com.solrorio.tv.R;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;

// Builds a fresh preview player for the stream and starts playback.
public final class PreviewPlayerSetup implements Runnable {
    public final PreviewLoader loader;
    public final String url;

    public PreviewPlayerSetup(PreviewLoader loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    @Override
    public final void run() {
        PreviewLoader previewLoader = this.loader;
        GenreSetupFragment2.GenreDetailFragment fragment = previewLoader.fragment;
        // previewUrl is cleared after each start, so a null value means no preview is pending and
        // the run does nothing.
        if (fragment.previewUrl != null) {
            String streamUrl = this.url;
            m1.o0_2 oldPlayer = fragment.player;
            // The previous player is released and its fields cleared before a new one is built, so
            // two players never decode at once.
            if (oldPlayer != null) {
                oldPlayer.release();
                fragment.player = null;
                fragment.trackSelector = null;
                fragment.renderersFactory = null;
                fragment.playerView = null;
            }
            FragmentActivity activity = fragment.getActivity();
            ImmutableList.of();
            ImmutableList.of();
            ImmutableList.of();
            m1.x0_2.a_2 defaultPreferences = m1.x0_2.a_2.d;
            ImmutableList.of();
            new HashMap<>();
            new HashSet<>();
            h2.j_2.c_2.a_2 parametersBuilder = new h2.j_2.c_2.a_2(activity);
            parametersBuilder.w = false;
            parametersBuilder.M = true;
            parametersBuilder.F = true;
            parametersBuilder.B = true;
            parametersBuilder.y = true;
            fragment.trackSelectorParameters = new h2.j_2.c_2(parametersBuilder);
            (fragment.trackSelector = new h2.j_2(fragment.getActivity())).g(fragment.trackSelectorParameters);
            i2.e allocator = new i2.e();
            // Buffers 150 s at minimum and maximum, and starts playback after 2.5 s buffered, or 5
            // s after a rebuffer. -1 leaves the target byte size to the default calculation.
            DefaultLoadControl loadControl = new DefaultLoadControl(allocator, 150000, 150000, 2500, 5000, -1, false, 0, false);
            FragmentActivity playerActivity = fragment.getActivity();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(playerActivity);
            fragment.renderersFactory = renderersFactory;
            renderersFactory.c = 1;
            renderersFactory.d = true;
            (fragment.playerView = (PlayerView) fragment.getActivity().findViewById(R.id.genre_player)).setVisibility(0);
            FragmentActivity builderActivity = fragment.getActivity();
            DefaultRenderersFactory factory = fragment.renderersFactory;
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(builderActivity, factory);
            playerBuilder.a(loadControl);
            playerBuilder.b(fragment.trackSelector);
            SimpleExoPlayer exoPlayer = new SimpleExoPlayer(playerBuilder);
            fragment.player = exoPlayer;
            exoPlayer.Q(new GenreSetupFragment2.GenreDetailFragment.PlayerStateListener());
            fragment.playerView.setPlayer(fragment.player);
            // Playback controls hide 1000 ms after they are shown.
            fragment.playerView.setControllerShowTimeoutMs(1000);
            fragment.player.x(true);
            try {
                // If resolving fails, the exception is logged and the original URL is played.
                streamUrl = (String) StreamUrlResolver.resolveUrl(fragment.getActivity(), streamUrl).getResult(2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            fragment.previewUrl = null;
            String userAgent = PrefsHelper.getUserAgent(fragment.getActivity());
            // The type is inferred from the last path segment. 2 takes the HLS branch; 4 and every
            // other value build the same progressive source.
            int contentType = p1.f0_2.J(Uri.parse(streamUrl).getLastPathSegment());
            e2.a_2 mediaSource;
            if (contentType != 2) {
                if (contentType != 4) {
                    FragmentActivity sourceActivity = fragment.getActivity();
                    r1.k_2.a_2 httpFactory = new r1.k_2.a_2();
                    // Every source type sends the user agent from preferences on its HTTP
                    // requests.
                    httpFactory.b = userAgent;
                    r1.i_2.a_2 dataSourceFactory = new r1.i_2.a_2(sourceActivity, httpFactory);
                    j2.j_2 extractorsFactory = new j2.j_2();
                    androidx.media3.exoplayer.q0_2 extractorFactory = new androidx.media3.exoplayer.q0_2(extractorsFactory);
                    Object lock = new Object();
                    i2.h_2 errorPolicy = new i2.h_2();
                    m1.c0_2 mediaItem = m1.c0_2.a(Uri.parse(streamUrl));
                    m1.c0_2.e drmConfiguration = mediaItem.b.c;
                    y1.i_2 drmSessionManager;
                    if (drmConfiguration != null && p1.f0_2.a >= 18) {
                        synchronized (lock) {
                            drmSessionManager = !p1.f0_2.a(drmConfiguration, null) ? y1.d_2.a(drmConfiguration) : null;
                        }
                    } else {
                        drmSessionManager = y1.i_2.a;
                    }
                    mediaSource = new e2.a0_2(mediaItem, dataSourceFactory, extractorFactory, drmSessionManager, errorPolicy, 0x100000);
                } else {
                    FragmentActivity sourceActivity = fragment.getActivity();
                    r1.k_2.a_2 httpFactory = new r1.k_2.a_2();
                    httpFactory.b = userAgent;
                    r1.i_2.a_2 dataSourceFactory = new r1.i_2.a_2(sourceActivity, httpFactory);
                    j2.j_2 extractorsFactory = new j2.j_2();
                    androidx.media3.exoplayer.q0_2 extractorFactory = new androidx.media3.exoplayer.q0_2(extractorsFactory);
                    Object lock = new Object();
                    i2.h_2 errorPolicy = new i2.h_2();
                    m1.c0_2 mediaItem = m1.c0_2.a(Uri.parse(streamUrl));
                    m1.c0_2.e drmConfiguration = mediaItem.b.c;
                    y1.i_2 drmSessionManager;
                    if (drmConfiguration != null && p1.f0_2.a >= 18) {
                        synchronized (lock) {
                            drmSessionManager = !p1.f0_2.a(drmConfiguration, null) ? y1.d_2.a(drmConfiguration) : null;
                        }
                    } else {
                        drmSessionManager = y1.i_2.a;
                    }
                    mediaSource = new e2.a0_2(mediaItem, dataSourceFactory, extractorFactory, drmSessionManager, errorPolicy, 0x100000);
                }
            } else {
                androidx.media3.exoplayer.hls.d_2 hlsExtractorFactory = new androidx.media3.exoplayer.hls.d_2(9);
                FragmentActivity sourceActivity = fragment.getActivity();
                r1.k_2.a_2 httpFactory = new r1.k_2.a_2();
                httpFactory.b = userAgent;
                r1.i_2.a_2 dataSourceFactory = new r1.i_2.a_2(sourceActivity, httpFactory);
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                hlsFactory.b = hlsExtractorFactory;
                mediaSource = hlsFactory.a(m1.c0_2.a(Uri.parse(streamUrl)));
            }

            fragment.player.z(mediaSource);
            fragment.player.d();
            GenreSetupFragment2.GenreDetailFragment owner = previewLoader.fragment;
            // Clearing previewUrl and removing queued callbacks stops the same focus from
            // restarting the preview.
            owner.previewUrl = null;
            owner.handler.removeCallbacks(owner.previewRunnable);
        }
    }
}
