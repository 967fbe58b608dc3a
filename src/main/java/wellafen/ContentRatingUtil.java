/*
 * Joins each rating's flattened form with commas: two ratings give "first,second", and a single
 * rating gives its own string alone.
 */
package wellafen;

import android.media.tv.TvContentRating;

/** Content ratings as the TV provider stores them: flattened strings joined by commas. */
public final class ContentRatingUtil {

    private ContentRatingUtil() {
    }

    public static String flattenRatings(TvContentRating[] ratings) {
        if (ratings == null || ratings.length == 0) {
            // A null array and an empty array both yield null, not an empty string.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (TvContentRating rating : ratings) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(rating.flattenToString());
        }
        return sb.toString();
    }
}
