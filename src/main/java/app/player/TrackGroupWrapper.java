package app.player;

import com.google.common.base.Function;

import app.bundle.JsonPlaylistFragment;
import app.bundle.MenuRow;

    /**
     * Wraps each format in its own single-format group with an empty id.
     */
    public final class TrackGroupWrapper implements Function {
        @Override
        public final Object apply(Object o) {
            return new JsonPlaylistFragment("", (MenuRow) o);
        }
    }
