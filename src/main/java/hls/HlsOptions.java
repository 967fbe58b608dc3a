/*
 * Holds two static, unsynchronized flags that both default to false; the private constructor means
 * the class is used only through them.
 */
package hls;

/**
 * Process-wide HLS playback options, set by PlayerManager from the advanced settings
 * ("DisableHlsTrackselection", "HlsBypassBlacklist") each time a player is built.
 */
public final class HlsOptions {
    /** Play the HLS variant the playlist lists first instead of choosing one adaptively. */
    public static boolean disableTrackSelection = false;
    /** Keep retrying HLS variants that failed instead of excluding them. */
    public static boolean bypassBlacklist = false;

    private HlsOptions() {
    }
}
