/*
 * Wraps each Format in a one-format TrackGroup with an empty id for RecordingSampleSource.
 */
package app.player;

import com.google.common.base.Function;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

    public final class TrackGroupWrapper implements Function {
        @Override
        public final Object apply(Object o) {
            return new TrackGroup("", (Format) o);
        }
    }
