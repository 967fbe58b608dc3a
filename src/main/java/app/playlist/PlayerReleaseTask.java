/*
 * Releases the player held by a GenreDetailFragment and nulls both its player and trackSelector so
 * neither is touched after release; it does nothing if player is already null.
 */
package app.playlist;

import app.playlist.GenreSetupFragment2.GenreDetailFragment;

public final class PlayerReleaseTask implements Runnable {
    public final GenreDetailFragment holder;

    public PlayerReleaseTask(GenreDetailFragment holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (holder.player != null) {
            holder.player.release();
            holder.player = null;
            holder.trackSelector = null;
        }
    }
}
