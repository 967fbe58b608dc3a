package playback;

/** A screen part that shows playback state and redraws it when asked (later, after a change). */
public abstract class PlaybackHost {
    /** The last playback state shown. */
    public static int stateCode;

    public abstract void refresh();
}
