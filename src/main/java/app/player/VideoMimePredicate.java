/*
 * Accepts a Format whose sample MIME type is video, so RecordingSampleSource can find its first
 * video track.
 */
package app.player;

import com.google.common.base.Predicate;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

public final class VideoMimePredicate implements Predicate {
    @Override
    public final boolean apply(Object o) {
        return MimeTypes.isVideo(((Format) o).sampleMimeType);
    }
}
