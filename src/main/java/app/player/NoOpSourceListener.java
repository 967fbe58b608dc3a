/*
 * A media3 TransferListener whose four transfer callbacks all ignore their arguments; PlayerHelper
 * gives it to the Cronet factory when headers are set, so those transfers are reported to nothing.
 */
package app.player;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

public final class NoOpSourceListener implements TransferListener {
    @Override
    public final void onBytesTransferred(DataSource dataSourceBase, DataSpec dataSpec, boolean z, int i) {
    }

    @Override
    public final void onTransferInitializing(DataSource dataSourceBase, DataSpec dataSpec, boolean z) {
    }

    @Override
    public final void onTransferStart(DataSource dataSourceBase, DataSpec dataSpec, boolean z) {
    }

    @Override
    public final void onTransferEnd(DataSource dataSourceBase, DataSpec dataSpec, boolean z) {
    }
}
