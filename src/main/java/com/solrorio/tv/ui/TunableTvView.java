/*
 * Wraps a TvInputSession view in a frame, with an opaque block view stacked over it. The view
 * mirrors the session's callbacks into public fields: video availability, tracks by type, selected
 * track ids, video size and block state. Other code reads these fields. tuneTo resets that state
 * and starts a tune, and reset releases the session. onLayout sizes and centres the session from
 * the video's aspect ratio and the display mode.
 */
package com.solrorio.tv.ui;

import android.content.Context;
import android.media.tv.TvContentRating;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.solrorio.tv.data.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tvinfo.TvTrackInfo;
import tvinput.TvInputSession;

/**
 * The Live TV video area: the TV input session view that plays the tuned channel, and a block
 * screen over it. It keeps the tune state (channel, tracks, video availability, blocking) that
 * the menus and panels read.
 */
public class TunableTvView extends FrameLayout implements TvPlayerView {
    /** Video unavailable because no channel is tuned or the connection was lost. */
    public static final int VIDEO_UNAVAILABLE_REASON_NOT_TUNED = -2;
    /**
     * Marks video as available; the session's own unavailable reasons are stored as they arrive.
     */
    public static final int VIDEO_UNAVAILABLE_REASON_NONE = -1;

    /** Options of one tune request. */
    public static final class TuneOptions {
        /** A preview tune (quick channel list) does not become the last tuned channel. */
        public final boolean preview;

        public TuneOptions(boolean preview) {
            this.preview = preview;
        }
    }

    /**
     * Created in the constructor and used for the whole life of the view.
     */
    public final TvInputSession session;
    public final View blockView;
    public Channel currentChannel;
    public TuneOptions tuneOptions;
    public boolean videoBlocked;
    /** The blocked content rating while the content is blocked, otherwise null. */
    public TvContentRating blockReason;
    public int blockState;
    /**
     * A new view starts as not tuned until the session reports video.
     */
    public int videoUnavailableReason = VIDEO_UNAVAILABLE_REASON_NOT_TUNED;
    public boolean playing;
    public boolean paused;
    /**
     * Only stored; nothing shown here passes it to the session.
     */
    public float volume = 1f;
    public int displayMode;
    public int videoWidth;
    public int videoHeight;
    /** The tracks the input session reported, by type (0 audio, 1 video, 2 subtitle). */
    public final HashMap<Integer, List<TvTrackInfo>> tracks = new HashMap<>();
    /**
     * Selected track id per type, taken from the session's reports and from selectTrack.
     */
    public final HashMap<Integer, String> selectedTrackIds = new HashMap<>();

    public TunableTvView(Context context) {
        this(context, null);
    }

    public TunableTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        session = new TvInputSession(context);
        // The callback has to be set before any tune so that no session event is missed.
        session.setCallback(new SessionEvents());
        addView(session, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        blockView = new View(context);
        // Opaque black, so when visible it fully hides the video beneath.
        blockView.setBackgroundColor(0xFF000000);
        blockView.setVisibility(View.GONE);
        // Added after the session, so it draws on top of it.
        addView(blockView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The session's events, kept as the view's state. */
    public final class SessionEvents extends TvInputSession.TvInputCallback {
        @Override
        public void onConnectionFailed(String source) {
            // A failed connection and a disconnect both leave the view stopped and not tuned.
            playing = false;
            videoUnavailableReason = VIDEO_UNAVAILABLE_REASON_NOT_TUNED;
        }

        @Override
        public void onDisconnected(String source) {
            playing = false;
            videoUnavailableReason = VIDEO_UNAVAILABLE_REASON_NOT_TUNED;
        }

        @Override
        public void onTracksChanged(String source, List<TvTrackInfo> list) {
            setTracks(list);
        }

        @Override
        public void onTrackSelected(int type, String source, String trackId) {
            // The id reported by the session replaces the one the view last asked for.
            selectedTrackIds.put(type, trackId);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, String source) {
            videoWidth = width;
            videoHeight = height;
            // A new size changes the aspect ratio, so onLayout has to run again.
            requestLayout();
        }

        @Override
        public void onVideoAvailable(String source) {
            videoUnavailableReason = VIDEO_UNAVAILABLE_REASON_NONE;
        }

        @Override
        public void onVideoUnavailable(int reason, String source) {
            // The session's reason is kept as is; it is never one of the two negative values
            // above.
            videoUnavailableReason = reason;
        }

        @Override
        public void onContentAllowed(String source) {
            // Allowed content drops any block and its rating.
            setBlocked(false, null);
        }

        @Override
        public void onContentBlocked(String source, TvContentRating rating) {
            setBlocked(true, rating);
        }
    }

    /** Tunes to the channel; false when there is nothing to tune to. */
    public boolean tuneTo(Channel channel, Bundle params, TuneOptions options) {
        // Nothing changes when the channel or its URI or input id is missing.
        if (channel == null || channel.getUri() == null || channel.getInputId() == null) {
            return false;
        }
        currentChannel = channel;
        tuneOptions = options;
        // Block, tracks and selections of the previous channel are cleared before tuning, so stale
        // values are not read while the new ones come in.
        setBlocked(false, null);
        tracks.clear();
        selectedTrackIds.clear();
        // Set before the tune is sent; onConnectionFailed or onDisconnected clear it again.
        playing = true;
        paused = false;
        Uri uri = channel.getUri();
        session.tune(channel.getInputId(), uri, params);
        return true;
    }

    /** Stops playback and forgets the tuned channel. */
    public void reset() {
        // The session is released and the view forgets the channel, so isPlaying is false until
        // the next tuneTo.
        session.release();
        currentChannel = null;
        tracks.clear();
        selectedTrackIds.clear();
        playing = false;
        paused = false;
        videoUnavailableReason = VIDEO_UNAVAILABLE_REASON_NOT_TUNED;
    }

    public int getVideoUnavailableReason() {
        return videoUnavailableReason;
    }

    public void setVideoUnavailableReason(int reason) {
        videoUnavailableReason = reason;
    }

    /** Blocks or unblocks the content, e.g. for a parental rating. */
    public void setBlocked(boolean blocked, TvContentRating rating) {
        videoBlocked = blocked;
        // The rating is dropped on unblock, so blockReason is non-null only while blocked.
        blockReason = blocked ? rating : null;
        // blockState mirrors videoBlocked as 1 or 0.
        blockState = blocked ? 1 : 0;
        blockView.setVisibility(blocked ? View.VISIBLE : View.GONE);
    }

    /** The session's tracks of the type; an empty list when it reported none. */
    public List<TvTrackInfo> getTracks(int type) {
        List<TvTrackInfo> list = tracks.get(type);
        // A missing type gets a fresh empty list, so changes to it are not stored in the view.
        return list == null ? new ArrayList<TvTrackInfo>() : list;
    }

    public void setTracks(List<TvTrackInfo> all) {
        // Each report replaces all tracks and does not merge with the old ones.
        tracks.clear();
        for (TvTrackInfo track : all) {
            // Groups the tracks by type, with a list for each type that appears.
            List<TvTrackInfo> list = tracks.get(track.type);
            if (list == null) {
                list = new ArrayList<>();
                tracks.put(track.type, list);
            }
            list.add(track);
        }
    }

    public String getSelectedTrack(int type) {
        return selectedTrackIds.get(type);
    }

    /** Picks a track of the type (a null id turns the type off, e.g. no subtitles). */
    public void selectTrack(int type, String trackId) {
        // The view records the choice right away instead of waiting for onTrackSelected.
        selectedTrackIds.put(type, trackId);
        session.selectTrack(type, trackId);
    }

    /**
     * Scales the video: 0 normal (the video's own aspect ratio, centred), 1 full (stretched to
     * the view), 2 zoom (the video's aspect ratio, filling the view and cropped).
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        requestLayout();
    }

    /** The video's aspect ratio, or 0 when unknown. */
    public float getVideoAspectRatio() {
        // The size reported by the session comes first. For example, 1920 x 1080 gives about 1.78.
        if (videoWidth > 0 && videoHeight > 0) {
            return (float) videoWidth / videoHeight;
        }
        // Falls back to the first video track with a size, scaled by its pixel aspect ratio (1
        // when unset). For example, 720 x 480 with pixel ratio 1.2 gives 864 / 480 = 1.8.
        for (TvTrackInfo track : getTracks(1)) {
            if (track.videoWidth > 0 && track.videoHeight > 0) {
                float pixelRatio = track.videoPixelAspectRatio > 0f ? track.videoPixelAspectRatio : 1f;
                return track.videoWidth * pixelRatio / track.videoHeight;
            }
        }
        return 0f;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        float videoRatio = getVideoAspectRatio();
        // Full mode, an unknown ratio or a zero-sized view lets the session fill the whole view.
        if (displayMode == 1 || videoRatio <= 0f || width == 0 || height == 0) {
            session.layout(0, 0, width, height);
            return;
        }
        float viewRatio = (float) width / height;
        // Normal fits the whole video inside the view; zoom fills the view and crops.
        boolean fitWidth = displayMode == 2 ? videoRatio < viewRatio : videoRatio > viewRatio;
        int sessionWidth = fitWidth ? width : Math.round(height * videoRatio);
        int sessionHeight = fitWidth ? Math.round(width / videoRatio) : height;
        // Centres the session; negative offsets in zoom put the overflow outside the view.
        int x = (width - sessionWidth) / 2;
        int y = (height - sessionHeight) / 2;
        session.layout(x, y, x + sessionWidth, y + sessionHeight);
    }

    @Override
    public boolean isPlaying() {
        // Also needs a tuned channel, so a reset view never counts as playing even while the flag
        // is stale.
        return playing && currentChannel != null;
    }

    @Override
    public boolean isPausable() {
        // Never pausable; pause and resume only set the paused flag.
        return false;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void setStreamVolume(float volume) {
        this.volume = volume;
    }
}
