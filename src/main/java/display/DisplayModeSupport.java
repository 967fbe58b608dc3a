/*
 * Holds the selected display mode and the last video and screen aspect ratios. isSupported uses
 * these to decide which modes can be offered.
 */
package display;

/**
 * The video display modes of the Live TV screen: 0 normal (keep the aspect ratio), 1 full
 * (stretch to the screen), 2 zoom (fill the screen, cropping). Full and zoom are offered only
 * while the video's aspect ratio differs from the screen's.
 */
public final class DisplayModeSupport {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FULL = 1;
    public static final int MODE_ZOOM = 2;

    /**
     * Only stored; isSupported does not look at it.
     */
    public int mode = MODE_NORMAL;
    public float videoAspectRatio;
    public float screenAspectRatio;

    public void setAspectRatios(float video, float screen) {
        videoAspectRatio = video;
        screenAspectRatio = screen;
    }

    public boolean isSupported(int mode) {
        if (mode == MODE_NORMAL) {
            return true;
        }
        // Any other mode value is unsupported.
        if (mode != MODE_FULL && mode != MODE_ZOOM) {
            return false;
        }
        // Needs both ratios known and a gap above 0.01. A 1.78 video on a 1.7778 screen differs by
        // about 0.002, so only normal is offered. A 1.33 video on the same screen allows full and
        // zoom.
        return videoAspectRatio > 0f && screenAspectRatio > 0f
                && Math.abs(videoAspectRatio - screenAspectRatio) > 0.01f;
    }
}
