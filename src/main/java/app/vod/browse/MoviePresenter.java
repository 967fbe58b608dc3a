package app.vod.browse;

public final class MoviePresenter extends androidx.leanback.widget.a_2 {
    @Override
    public final void j(androidx.leanback.widget.a_2.a_3 vh, Object movie) {
        // A null item leaves the holder as previously bound; any other item must be a Movie or the
        // cast throws.
        if (movie != null) {
            final com.solrorio.tuner.vod.model.Movie m = (com.solrorio.tuner.vod.model.Movie) movie;
            vh.b.setText(m.getTitle());
            final String label = m.getStudio();
            vh.c.setText(label);
            final String description = m.getDescription();
            vh.d.setText(description);
        }
    }
}
