/*
 * Releases the preview player on a GenreSetupFragment and clears its player and track selector, so
 * the next preview builds fresh. It does nothing when no player exists.
 */
package app.playlist;

public final class PlayerReleaser implements Runnable
{
    public final GenreSetupFragment fragment;

    public PlayerReleaser(GenreSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if(fragment.player != null)
        {
            fragment.player.release();
            fragment.player = null;
            fragment.trackSelector = null;
        }
    }
}
