/*
 * Leanback transport glue that drives VOD movie playback. It fills the primary and secondary
 * control rows and seeks in 10-second steps itself. Caption, zoom, aspect, pivot, speed,
 * audio-track and focus events go to a PlaybackControls host. Clicks are matched to its own
 * actions by identity in onActionClicked, while play/pause and skip-next go to the base glue, and
 * next() and previous() are redirected to the host. wasPlaying is set when a title completes and
 * cleared once playback runs again, and a click that turns the playlist toggle on uses it to start
 * the next title at once.
 */
package com.solrorio.tuner.vod.movies;

import android.app.UiModeManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.solrorio.tv.R;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.media3.ui.leanback.LeanbackPlayerAdapter;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Playback glue for VOD movies. It builds the primary and secondary control rows and handles seek,
 * caption, zoom, aspect, pivot, speed, audio and playlist clicks here. Every other action goes to
 * the base glue.
 */
public final class MoviePlaybackFragment2 extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {
    /**
     * Step for both seek buttons: 10 000 ms either way.
     */
    public static final long SEEK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    public final PlaybackControls callbacks;
    public final PlaybackControlsRow.FastForwardAction fastForwardAction;
    /**
     * Last positive duration seen by readDuration and last position over 200 ms seen by
     * getCurrentPosition; both hold -1 until such a value is read.
     */
    public long lastDuration;
    public long lastPosition;
    public final PlaybackControlsRow.PlayPauseAction playPauseAction;
    public final PlaybackControlsRow.RepeatAction repeatAction;
    public final PlaybackControlsRow.RewindAction rewindAction;
    public final PlaybackControlsRow.SkipNextAction skipAction;
    public final PlaybackControlsRow.SkipPreviousAction skipPreviousAction;
    public final PlaybackControlsRow.ClosedCaptioningAction closedCaptionAction;
    public final PlaybackControlsRow.ShuffleAction shuffleAction;
    public final SelectedListener selectedListener;
    public final MultiStateAction zoomAction;
    public final MultiStateAction aspectAction;
    public final MultiStateAction pivotAction;
    public final MultiStateAction speedUpAction;
    public final MultiStateAction audioTrackAction;
    public final MultiStateAction playlistAction;
    /**
     * True from onPlayCompleted until onPlayStateChanged sees playback running again;
     * onActionClicked reads it to decide whether switching the playlist on should start the next
     * title.
     */
    public boolean wasPlaying;
    public final boolean isTvMode;

    /**
     * Host side of the glue: each method is called from the matching click or playback event here,
     * and onPlaylistAttached receives the two-state playlist action so the host can read or set
     * its index.
     */
    public interface PlaybackControls {
        void onPlaybackResumed();

        void onPlaybackStopped();

        void onCaptionClicked();

        void onAspectClicked();

        void onPlaylistAttached(MultiStateAction multiStateAction);

        void onAudioTrackClicked();

        void onZoomClicked();

        void onPivotClicked();

        void onSpeedUpClicked();

        void onActionSelected(Action action);
    }

    /**
     * Inner class so that it can reach the enclosing glue's callbacks.
     */
    public final class SelectedListener implements OnItemViewSelectedListener {
        public SelectedListener() {
        }

        /**
         * Relays the focused control to the host; a focus on anything but an action passes null.
         */
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            callbacks.onActionSelected(item instanceof Action ? (Action) item : null);
        }
    }

    /**
     * Multi-state action whose number of states equals the number of icons; state i shows icon i
     * with label i, and getIndex/setIndex select the state.
     */
    public static final class MultiStateAction extends PlaybackControlsRow.MultiAction {
        public MultiStateAction(FragmentActivity context, int id, int iconResId, int labelResId) {
            this(context, id, new int[]{iconResId}, new int[]{labelResId});
        }

        /**
         * labelResIds must be at least as long as iconResIds, since both are indexed up to
         * iconResIds.length and extra labels are ignored; the playlist action passes two of each,
         * giving states 0 and 1.
         */
        public MultiStateAction(FragmentActivity context, int id, int[] iconResIds, int[] labelResIds) {
            super(id);
            Resources res = context.getResources();
            Drawable[] icons = new Drawable[iconResIds.length];
            String[] labels = new String[iconResIds.length];
            for (int i = 0; i < iconResIds.length; i++) {
                icons[i] = ResourcesCompat.getDrawable(res, iconResIds[i], null);
                labels[i] = res.getString(labelResIds[i]);
            }
            setDrawables(icons);
            setLabels(labels);
        }
    }

    public MoviePlaybackFragment2(FragmentActivity activity, LeanbackPlayerAdapter playerAdapter, PlaybackControls callbacks) {
        super(activity, playerAdapter);
        this.selectedListener = new SelectedListener();
        // -1 marks that no position or duration has been recorded yet.
        this.lastPosition = -1L;
        this.lastDuration = -1L;
        // True when the UI mode type equals UiModeManager.UI_MODE_TYPE_TELEVISION, whose value is
        // 4.
        this.isTvMode = ((UiModeManager) activity.getSystemService("uimode")).getCurrentModeType() == 4;
        this.callbacks = callbacks;
        this.playPauseAction = new PlaybackControlsRow.PlayPauseAction(activity);
        this.skipAction = new PlaybackControlsRow.SkipNextAction(activity);
        this.fastForwardAction = new PlaybackControlsRow.FastForwardAction(activity, 1);
        this.rewindAction = new PlaybackControlsRow.RewindAction(activity, 1);
        this.repeatAction = new PlaybackControlsRow.RepeatAction(activity);
        // Repeat and shuffle start at index 1 (RepeatAction.INDEX_ALL and ShuffleAction.INDEX_ON)
        // instead of the default 0.
        this.repeatAction.setIndex(1);
        this.shuffleAction = new PlaybackControlsRow.ShuffleAction(activity);
        this.shuffleAction.setIndex(1);
        this.skipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(activity);
        this.closedCaptionAction = new PlaybackControlsRow.ClosedCaptioningAction(activity);
        // The ints 13, 14, 18, 16, 19 and 47 are the action ids; only the playlist action gets two
        // states (inactive and active icon and label), the others have one.
        this.zoomAction = new MultiStateAction(activity, 13, R.drawable.ic_zoom_button, R.string.button_zoom);
        this.aspectAction = new MultiStateAction(activity, 14, R.drawable.ic_aspect_button, R.string.button_aspect);
        this.pivotAction = new MultiStateAction(activity, 18, R.drawable.ic_up_down_button, R.string.button_pivot);
        this.speedUpAction = new MultiStateAction(activity, 16, R.drawable.ic_speed_increase, R.string.button_speedup);
        this.audioTrackAction = new MultiStateAction(activity, 19, R.drawable.ic_audiotrack, R.string.button_audiotrack);
        this.playlistAction = new MultiStateAction(activity, 47, new int[]{R.drawable.ic_playlist_play, R.drawable.ic_playlist_play_actve}, new int[]{R.string.button_playlistplay, R.string.button_playlistplay_active});
        activity.getResources();
        // Replaces the caption button's labels with one fixed English string.
        this.closedCaptionAction.setLabels(new String[]{"Closed Caption"});
    }

    @Override
    public final void onActionClicked(Action action) {
        Objects.toString(action);
        // Actions in this list are consumed here and never reach the base glue; all others,
        // including play/pause and skip-next, go to super.onActionClicked.
        if (action == this.rewindAction || action == this.fastForwardAction || action == this.closedCaptionAction || action == this.zoomAction || action == this.aspectAction || action == this.pivotAction || action == this.speedUpAction || action == this.audioTrackAction || action == this.shuffleAction || action == this.playlistAction || action == this.repeatAction || action == this.skipPreviousAction) {
            Objects.toString(action);
            if (action == this.rewindAction) {
                seekBackward();
            } else if (action == this.fastForwardAction) {
                seekForward();
            } else if (action == this.closedCaptionAction) {
                this.callbacks.onCaptionClicked();
            } else if (action == this.pivotAction) {
                this.callbacks.onPivotClicked();
            } else if (action == this.speedUpAction) {
                this.callbacks.onSpeedUpClicked();
            } else if (action == this.audioTrackAction) {
                this.callbacks.onAudioTrackClicked();
            } else if (action == this.zoomAction) {
                this.callbacks.onZoomClicked();
            } else if (action == this.aspectAction) {
                this.callbacks.onAspectClicked();
            } else if (action instanceof PlaybackControlsRow.MultiAction) {
                Objects.toString(action);
                PlaybackControlsRow.MultiAction multiAction = (PlaybackControlsRow.MultiAction) action;
                int nextIndex = 0;
                int index = multiAction.getIndex();
                if (index < multiAction.getActionCount() - 1) {
                    nextIndex = index + 1;
                }
                multiAction.setIndex(nextIndex);
                // Only the secondary row is searched, so a redraw is sent for actions placed
                // there, such as the playlist button; shuffle and repeat are in neither row built
                // here, so indexOf gives -1 and nothing is notified.
                ArrayObjectAdapter adapter = (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter();
                if (adapter != null) {
                    int position = adapter.indexOf(multiAction);
                    if (position >= 0) {
                        adapter.notifyArrayItemRangeChanged(position, 1);
                    }
                }
            }
            // Checked after the index was cycled, so index 1 means the playlist was just switched
            // on; if the last title had finished (wasPlaying), next() asks the host to resume at
            // once.
            if (action == this.playlistAction && this.playlistAction.getIndex() == 1 && this.wasPlaying) {
                next();
            }
            return;
        }
        super.onActionClicked(action);
    }

    @Override
    public final void onUpdateDuration() {
        PlaybackControlsRow row = getControlsRow();
        LeanbackPlayerAdapter adapter = getPlayerAdapter();
        if (row != null) {
            // An unprepared player reports -1; otherwise readDuration maps the unset marker to -1
            // and records lastDuration.
            row.setDuration(adapter.isPrepared() ? readDuration() : -1L);
        } else {
            // Without a controls row the base glue's handling runs instead.
            super.onUpdateDuration();
        }
    }

    @Override
    public final long getCurrentPosition() {
        // Positions of 200 ms or less are returned but not recorded, so after a seek back to 0
        // lastPosition still holds the earlier position.
        long position = super.getCurrentPosition() + 0;
        if (position > 200) {
            this.lastPosition = position;
        }
        return position;
    }

    public final void seekForward() {
        // -9223372036854775807L is the player's marker for an unknown duration.
        long duration = getPlayerAdapter().player.getDuration();
        // Nothing happens while the duration is unknown; otherwise the target is clamped to the
        // duration, so at 55 000 ms of a 60 000 ms title the target 65 000 becomes 60 000.
        if ((duration == -9223372036854775807L ? -1L : duration) > -1L) {
            long position = getCurrentPosition() + SEEK_INTERVAL_MS;
            long duration2 = getPlayerAdapter().player.getDuration();
            if (position > (duration2 == -9223372036854775807L ? -1L : duration2)) {
                long duration3 = getPlayerAdapter().player.getDuration();
                position = duration3 != -9223372036854775807L ? duration3 : -1L;
            }
            getPlayerAdapter().seekTo(position);
        }
    }

    public final void seekBackward() {
        // Clamped at 0: from 4 000 ms the target -6 000 becomes 0.
        long position = getCurrentPosition() - SEEK_INTERVAL_MS;
        if (position < 0) {
            position = 0;
        }
        getPlayerAdapter().seekTo(position);
    }

    @Override
    public final void next() {
        this.callbacks.onPlaybackResumed();
    }

    @Override
    public final void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        // super adds the base glue's play/pause action first, so these four follow it in this
        // order.
        super.onCreatePrimaryActions(primaryActionsAdapter);
        primaryActionsAdapter.add(this.rewindAction);
        primaryActionsAdapter.add(this.fastForwardAction);
        primaryActionsAdapter.add(this.skipAction);
        primaryActionsAdapter.add(this.speedUpAction);
    }

    @Override
    public final void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        // super is not called, so the secondary row holds only these six actions, in this order;
        // onActionClicked looks actions up in this adapter to redraw them.
        secondaryActionsAdapter.add(this.closedCaptionAction);
        secondaryActionsAdapter.add(this.zoomAction);
        secondaryActionsAdapter.add(this.aspectAction);
        secondaryActionsAdapter.add(this.pivotAction);
        secondaryActionsAdapter.add(this.audioTrackAction);
        secondaryActionsAdapter.add(this.playlistAction);
    }

    @Override
    public final void onPlayCompleted() {
        // The host receives the playlist action on every completion, and wasPlaying is set so that
        // a later playlist toggle can start the next title.
        this.callbacks.onPlaylistAttached(this.playlistAction);
        this.wasPlaying = true;
        super.onPlayCompleted();
    }

    @Override
    public final void onPlayStateChanged() {
        super.onPlayStateChanged();
        // Any change into playing clears wasPlaying, so the playlist shortcut only applies between
        // a completion and the next start.
        if (isPlaying()) {
            this.wasPlaying = false;
        }
    }

    @Override
    public final void previous() {
        // Routed to the host's stop callback rather than to a previous title.
        this.callbacks.onPlaybackStopped();
    }

    public final long readDuration() {
        long duration = getPlayerAdapter().player.getDuration();
        if (duration == -9223372036854775807L) {
            duration = -1L;
        }
        // Non-negative values pass through and only a positive one updates lastDuration, so a
        // duration of 0 is returned but leaves the last real value in place.
        long duration2 = duration >= 0 ? 0 + duration : duration;
        if (duration2 > 0) {
            this.lastDuration = duration2;
        }
        return duration2;
    }
}
