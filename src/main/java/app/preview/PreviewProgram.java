/*
 * Plain data holder for one home-screen program, with every field public and mutable. Nothing here
 * keeps the fields consistent, and previewProgramId stays at -1 until a caller stores the
 * provider's row id.
 */
package app.preview;

/**
 * One program of a home-screen channel. A program of type "COSMIDVR" is the app's own entry and
 * opens the premium screen; any other is live and plays the channel named by playbackId.
 * previewProgramId is the provider row once inserted (-1 before).
 */
public final class PreviewProgram {
    public long previewProgramId = -1;
    public String programId;
    public String title;
    public String description;
    public String videoUrl;
    public String posterArtUrl;
    /** Poster aspect ratio, one of the provider's ratio codes (0 is 16:9). */
    public int aspectRatio;
    public String contentId;
    public String type;
    public String playbackId;
}
