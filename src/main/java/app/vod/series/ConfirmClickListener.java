/*
 * Button handler created per dialog with the owning SeriesDetailFragment and the Movie it
 * concerns. The which argument is ignored, so every button wired to it performs the same steps.
 */
package app.vod.series;

import android.content.DialogInterface;

import com.solrorio.tuner.vod.model.Movie;

/**
 * Marks the episode watched, refreshes watch progress, and only then closes the dialog.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final SeriesDetailFragment owner;
    public final Movie seriesItem;

    public ConfirmClickListener(SeriesDetailFragment owner, Movie seriesItem) {
        this.owner = owner;
        this.seriesItem = seriesItem;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Only the movie's id is passed on, so the manager never receives the Movie object itself.
        this.owner.favoritesManager.markPending(this.seriesItem.getId());
        // Refreshing runs before dismiss(), so the dialog stays open until the refresh call
        // returns.
        this.owner.refreshWatchProgress();
        dialogInterface.dismiss();
    }
}
