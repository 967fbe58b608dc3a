/*
 * Plays one stream URL as a preview in the genre detail step. It releases any previous player,
 * then builds a new ExoPlayer with its own track selector, load control and renderers, binds it to
 * the genre_player view, and prepares an HLS or progressive source. It works only while the
 * fragment's previewUrl is non-null. It clears previewUrl and any queued PreviewLoader once the
 * source is prepared, so a stale or repeated request does not start a second player.
 */
package app.playlist;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import com.solrorio.tv.R;

// Builds a fresh preview player for the stream and starts playback.
public final class PreviewPlayerSetup implements Runnable {
    public final PreviewLoader loader;
    /**
     * The stream that is played. The fragment's previewUrl is only checked for null here and acts
     * as the go-ahead.
     */
    public final String url;

    public PreviewPlayerSetup(PreviewLoader loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    @Override
    public final void run() {
        PreviewLoader previewLoader = this.loader;
        GenreSetupFragment2.GenreDetailFragment fragment = previewLoader.fragment;
        // previewUrl is null after onStop and after an earlier setup has finished, and in both
        // cases nothing is built.
        if (fragment.previewUrl != null) {
            String streamUrl = this.url;
            ExoPlayer oldPlayer = fragment.player;
            // The old player is released and its parts are dropped first, so each fragment holds
            // at most one player.
            if (oldPlayer != null) {
                oldPlayer.release();
                fragment.player = null;
                fragment.trackSelector = null;
                fragment.renderersFactory = null;
                fragment.playerView = null;
            }
            FragmentActivity activity = fragment.getActivity();
            DefaultTrackSelector.Parameters.Builder parametersBuilder = new DefaultTrackSelector.Parameters.Builder(activity);
            // Tunneling is on, audio and video may exceed the device constraints, the highest
            // supported bitrate is always chosen, and text tracks with no language are not picked
            // automatically.
            parametersBuilder.setSelectUndeterminedTextLanguage(false);
            parametersBuilder.setTunnelingEnabled(true);
            parametersBuilder.setExceedAudioConstraintsIfNecessary(true);
            parametersBuilder.setExceedVideoConstraintsIfNecessary(true);
            parametersBuilder.setForceHighestSupportedBitrate(true);
            fragment.trackSelectorParameters = parametersBuilder.build();
            (fragment.trackSelector = new DefaultTrackSelector(fragment.getActivity())).setParameters(fragment.trackSelectorParameters);
            // The allocator trims its memory on reset and uses the library's default segment size.
            DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
            // Buffers at least and at most 150 s, starts playback once 2.5 s are buffered, needs 5
            // s after a rebuffer, and keeps no back buffer.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(allocator)
                    .setBufferDurationsMs(150000, 150000, 2500, 5000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .setBackBuffer(0, false)
                    .build();
            FragmentActivity playerActivity = fragment.getActivity();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(playerActivity);
            fragment.renderersFactory = renderersFactory;
            // Extension renderers are allowed, and decoder fallback lets the player try another
            // decoder if the first one fails to start.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            renderersFactory.setEnableDecoderFallback(true);
            (fragment.playerView = (PlayerView) fragment.getActivity().findViewById(R.id.genre_player)).setVisibility(0);
            FragmentActivity builderActivity = fragment.getActivity();
            DefaultRenderersFactory factory = fragment.renderersFactory;
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(builderActivity, factory);
            playerBuilder.setLoadControl(loadControl);
            playerBuilder.setTrackSelector(fragment.trackSelector);
            ExoPlayer exoPlayer = playerBuilder.build();
            fragment.player = exoPlayer;
            exoPlayer.addListener(new GenreSetupFragment2.GenreDetailFragment.PlayerStateListener());
            fragment.playerView.setPlayer(fragment.player);
            // The playback controller hides 1000 ms after it is shown.
            fragment.playerView.setControllerShowTimeoutMs(1000);
            // playWhenReady is set before prepare, so playback begins as soon as the load control
            // has buffered enough.
            fragment.player.setPlayWhenReady(true);
            fragment.previewUrl = null;
            String userAgent = PrefsHelper.getUserAgent(fragment.getActivity());
            // The type is inferred from the last path segment only. For example,
            // ".../live/index.m3u8" gives "index.m3u8", which is HLS, while ".../stream.ts" is not
            // HLS and goes to a progressive source.
            int contentType = Util.inferContentType(Uri.parse(streamUrl).getLastPathSegment());
            MediaSource mediaSource;
            // Every type other than HLS gets a progressive source with the same HTTP factory,
            // extractors and error policy.
            if (contentType != C.CONTENT_TYPE_HLS) {
                if (contentType != C.CONTENT_TYPE_OTHER) {
                    FragmentActivity sourceActivity = fragment.getActivity();
                    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
                    httpFactory.setUserAgent(userAgent);
                    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(sourceActivity, httpFactory);
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                            .setContinueLoadingCheckIntervalBytes(0x100000)
                            .createMediaSource(mediaItem);
                } else {
                    FragmentActivity sourceActivity = fragment.getActivity();
                    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
                    httpFactory.setUserAgent(userAgent);
                    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(sourceActivity, httpFactory);
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                            .setContinueLoadingCheckIntervalBytes(0x100000)
                            .createMediaSource(mediaItem);
                }
            } else {
                DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(9, true);
                FragmentActivity sourceActivity = fragment.getActivity();
                DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
                // The user agent from the preferences is sent with every HTTP request the source
                // makes.
                httpFactory.setUserAgent(userAgent);
                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(sourceActivity, httpFactory);
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                hlsFactory.setExtractorFactory(hlsExtractorFactory);
                mediaSource = hlsFactory.createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
            }

            // The source must be set before prepare, which starts loading it.
            fragment.player.setMediaSource(mediaSource);
            fragment.player.prepare();
            GenreSetupFragment2.GenreDetailFragment owner = previewLoader.fragment;
            owner.previewUrl = null;
            // Drops any PreviewLoader still queued on the handler, so this preview is not
            // immediately replaced by a second lookup.
            owner.handler.removeCallbacks(owner.previewRunnable);
        }
    }
}
