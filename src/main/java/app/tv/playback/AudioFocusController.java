/*
 * Tracks the app's audio focus and turns each focus change into an action on the TV player view.
 * The focus listener stores the new state and reapplies it, and the volume-listener hook reapplies
 * the current state on demand. On gain it resumes or restores full volume. On a duckable transient
 * loss it pauses or drops to 0.3, and on other losses it pauses or mutes. Focus is abandoned
 * through the request object on API 26 and later, and through the listener on older releases.
 */
package app.tv.playback;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;


import com.solrorio.tv.ui.TunableTvView;
import com.solrorio.tv.ui.TvPlayerView;

import volume.VolumeController;

public final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener, VolumeController.VolumeListener {
    /**
     * Starts as AUDIOFOCUS_NONE, which applyVolume handles like a permanent loss until the first
     * focus change arrives.
     */
    public int focusState = AudioManager.AUDIOFOCUS_NONE;
    public final Activity activity;
    public final AudioFocusRequest focusRequest;
    public final AudioManager audioManager;
    public final TvPlayerView tvView;
    public AudioFocusController(Activity activity, TunableTvView view) {
        this.activity = activity;
        this.tvView = view;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Built only on API 26 (O) and later; below that it is null, and abandonFocus uses the
        // listener-based call instead.
        focusRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build())
                .setOnAudioFocusChangeListener(this)
                .setWillPauseWhenDucked(true)
                .build() : null;

    }

    public final void abandonFocus() {
        // Set before abandoning, so a later applyVolume treats the state as a permanent loss.
        focusState = AudioManager.AUDIOFOCUS_LOSS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public final void applyVolume() {
        TvPlayerView view = tvView;
        // Returns early while the view is not playing, so focus changes that arrive then are only
        // recorded in focusState.
        if (!view.isPlaying()) return;
        float volume;
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A pausable view is resumed on gain and returns before setStreamVolume, so its
                // volume is left as it was.
                if (view.isPausable()) {
                    view.resume();
                    return;
                }
                volume = 1f;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (view.isPausable()) {
                    view.pause();
                    return;
                }
                volume = 0.3f;
                break;
            case AudioManager.AUDIOFOCUS_NONE:
            case AudioManager.AUDIOFOCUS_LOSS:
                // In picture-in-picture mode a permanent or missing focus closes the activity
                // instead of pausing or muting.
                if(PipSupport.Companion.isSupported(activity) &&
                        activity.isInPictureInPictureMode()){
                    activity.finish();
                    return;
                }
                // falls through
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (view.isPausable()) {
                    view.pause();
                    return;
                }
                volume = 0.0f;
                break;
            // Other focus values, such as a gain kind other than AUDIOFOCUS_GAIN, leave playback
            // untouched.
            default:
                return;
        }
        view.setStreamVolume(volume);
    }


    @Override
    public final void onAudioFocusChange(int focusChange) {
        this.focusState = focusChange;
        applyVolume();
    }

}
