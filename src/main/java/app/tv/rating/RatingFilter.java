/*
 * Builds a set of TvContentRating values for a numeric level from the rating systems that
 * TvRatingLoader has loaded. collectForLevel maps levels 0 to 3 onto a minimum rating level: none,
 * 6, 12, or the highest level of each system. collectChannels walks every input for which the
 * PlaybackController accepts the input. For each such input it adds every rating at or above that
 * minimum, once on its own and once per sub-rating.
 */
package app.tv.rating;

import android.media.tv.TvContentRating;

import java.util.ArrayList;
import java.util.HashSet;

public final class RatingFilter {
    public static HashSet collectChannels(PlaybackController playbackController, TvRatingLoader tvRatingLoader, int ratingLevel) {
        HashSet ratings = new HashSet();
        tvRatingLoader.getClass();
        // Iterating over a copy of results keeps the loop independent of later changes to the
        // loader's list.
        for (TvInputInfo input : new ArrayList<TvInputInfo>(tvRatingLoader.results)) {
            if (playbackController.isEnabled(input)) {
                int actualLevel = ratingLevel;
                // -1 selects only the highest level of each system
                if (ratingLevel == -1) {
                    // Example: ratings with levels 4, 8 and 14 give actualLevel 14, so only the
                    // level-14 rating is collected. An input with no ratings stays at 0 but adds
                    // nothing.
                    actualLevel = 0;
                    for (TvInputInfo.Rating level3 : input.ratings) {
                        int level2 = level3.level;
                        int l = actualLevel;
                        if (actualLevel < level2) {
                            l = level2;
                        }
                        actualLevel = l;
                    }
                }

                for (TvInputInfo.Rating level1 : input.ratings) {
                    // The comparison is strict, so a rating whose level equals actualLevel is
                    // kept.
                    if (level1.level < actualLevel) {
                        continue;
                    }
                    String[] subRatings = new String[0];
                    // The main rating is added once with no sub-ratings, then once for each
                    // sub-rating id of that rating.
                    ratings.add(TvContentRating.createRating(input.packageName, input.componentName, level1.id, subRatings));
                    for (TvInputInfo.SubRating subRating : level1.subRatings) {
                        ratings.add(TvContentRating.createRating(input.packageName, input.componentName, level1.id, subRating.id));
                    }
                }
                continue;
            }
        }
        return ratings;
    }

    public static HashSet collectForLevel(PlaybackController playbackController, TvRatingLoader tvRatingLoader, int ratingLevel) {
        // Level 0 yields an empty set, and any value outside 0 to 3 throws
        // IllegalArgumentException.
        if (ratingLevel == 0) {
            return new HashSet();
        }
        if (ratingLevel == 1) {
            return collectChannels(playbackController, tvRatingLoader, 6);
        }
        if (ratingLevel == 2) {
            return collectChannels(playbackController, tvRatingLoader, 12);
        }
        if (ratingLevel != 3) {
            throw new IllegalArgumentException("Unexpected rating level");
        }
        return collectChannels(playbackController, tvRatingLoader, -1);
    }
}
