package app.player;

import media.datasource.GenreParser;
import media.datasource.TunerUris;

/**
 * Transfer listener that ignores every event. It is attached to the Cronet factory only when extra
 * headers are set.
 */
public final class NoOpSourceListener implements TunerUris {
    @Override
    public final void onBytesTransferred(GenreParser dataSourceBase, boolean z, int i) {
    }

    @Override
    public final void onTracksChanged() {
    }

    @Override
    public final void onLoadStarted(GenreParser dataSourceBase, boolean z) {
    }

    @Override
    public final void onLoadCanceled(GenreParser dataSourceBase, boolean z) {
    }
}
