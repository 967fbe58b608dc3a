/*
 * Maps a stored track's info to its id for ChunkFactory.setTracks in RecordingSampleSource.
 */
package app.player;

import com.google.common.base.Function;

import media.cache.CacheModel;

    public final class TrackIdFunction implements Function {
        @Override
        public final Object apply(Object o) {
            return ((CacheModel.TrackInfo) o).id;
        }
    }
