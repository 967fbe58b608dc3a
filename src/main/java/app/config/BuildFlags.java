/*
 * Compile-time constants only; fireTvBuild is initialised from fireTvOnly, so the two always hold
 * the same value.
 */
package app.config;

/**
 * Build-variant switches. This build is the general Android TV one, not the variant that only
 * runs on Fire TV devices; the screens refuse to work on other devices only when the flag is set.
 */
public final class BuildFlags {
    /** Set only in the Fire TV variant: other devices then get the "wrong device" screens. */
    public static final boolean fireTvOnly = false;
    /** The playlist editors' name for {@link #fireTvOnly}. */
    public static final boolean fireTvBuild = fireTvOnly;

    /**
     * Private, so the class is never instantiated.
     */
    private BuildFlags() {
    }
}
