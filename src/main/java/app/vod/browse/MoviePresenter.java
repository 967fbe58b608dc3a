/*
 * Leanback details presenter that writes a movie's title, studio and description into the title,
 * subtitle and body views. A null item leaves those views as they were.
 */
package app.vod.browse;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

public final class MoviePresenter extends AbstractDetailsDescriptionPresenter {
    @Override
    protected final void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder vh, Object movie) {
        if (movie != null) {
            // The cast assumes every non-null item bound here is a Movie.
            final com.solrorio.tuner.vod.model.Movie m = (com.solrorio.tuner.vod.model.Movie) movie;
            vh.getTitle().setText(m.getTitle());
            final String label = m.getStudio();
            vh.getSubtitle().setText(label);
            final String description = m.getDescription();
            vh.getBody().setText(description);
        }
    }
}
