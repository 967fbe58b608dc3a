/*
 * Keeps every cached genre in two static maps, one keyed by title and one by id, and both keys
 * point at the same entry object.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;

import java.util.HashMap;
import java.util.Vector;

public final class GenreCache {

    public static final HashMap genresByTitle = new HashMap();
    public static final HashMap genresById = new HashMap();
    public String id;
    public String title;

    public GenreCache() {
        new Vector();
    }

    /**
     * A later genre with the same title or id replaces the earlier entry under that key; a null
     * genre throws inside the try and is printed.
     */
    public static void cacheGenre(TunerModels.Genre genre) {
        GenreCache cache = new GenreCache();

        try {
            cache.id = genre.id;
            cache.title = genre.title;
            genresByTitle.put(cache.title, cache);
            genresById.put(cache.id, cache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
