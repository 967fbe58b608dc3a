package app.player;

import com.google.common.base.Predicate;

import app.bundle.MenuRow;
import app.bundle.MimeTypes;

/**
 * Matches formats whose sample MIME type is a video type. Inputs must be MenuRow.
 */
public final class VideoMimePredicate implements Predicate {
    @Override
    public final boolean apply(Object o) {
        return MimeTypes.isVideo(((MenuRow) o).sampleMimeType);
    }
}
