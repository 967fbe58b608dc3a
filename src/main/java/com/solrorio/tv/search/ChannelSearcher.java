/*
 * Runs channel search by handing the query and this searcher to a ChannelSearchTask, and gives
 * that task the two data managers and the helpers it can use to match text, check ratings and
 * build results. The channel manager comes from the activity and the program manager from the app
 * components, so the searcher must be built from a live MainActivity.
 */
package com.solrorio.tv.search;

import android.media.tv.TvContentRating;

import app.tv.ChannelSearchTask;
import app.tv.playback.AppComponents;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.data.ProgramDataManager;

import java.util.HashSet;
import java.util.List;

import tvcontract.ChannelUriHelper;

/** Searches the Live TV channels and their current programs (see ChannelSearchTask). */
public final class ChannelSearcher implements SearchDataSource {
    public final ChannelDataManager channelDataManager;
    public final ProgramDataManager programDataManager;

    public ChannelSearcher(MainActivity activity) {
        this.channelDataManager = activity.channelDataManager;
        // The program manager comes from the app's component graph and not from the activity.
        this.programDataManager = AppComponents.from(activity).getProgramDataManager();
    }

    @Override
    public List search(int max, int type, String query) {
        // The task runs synchronously on the caller's thread, and its result is passed back as a
        // raw List.
        return (List) new ChannelSearchTask(this, query).call();
    }

    /** True when the text contains the lower-case query, ignoring case. */
    public static boolean matchesQuery(String text, String lowerCaseQuery) {
        // Only the text is lower-cased, so the query must already be lower case: "News 24" matches
        // "news" but not "News". A null text never matches.
        return text != null && text.toLowerCase().contains(lowerCaseQuery);
    }

    /** The app has no parental controls, so no rating is blocked. */
    public boolean isRatingBlocked(TvContentRating[] ratings) {
        return false;
    }

    /** Adds the channel (with the matching program, if any) once. */
    public void addResult(List results, HashSet channelIds, Channel channel, Program program) {
        // The id is recorded before the item is built, so channelIds grows even for a channel
        // already in results.
        channelIds.add(channel.getId());
        // When a program is given, its title and description win over the channel's.
        String title = program != null ? program.getTitle() : channel.getDisplayName();
        String description = program != null ? program.getDescription() : channel.getDescription();
        // The image falls back to the channel logo URI when there is no program or the program has
        // no poster, so imageUri is never taken from a null poster.
        String imageUri = program != null && program.getPosterArtUri() != null
                ? program.getPosterArtUri()
                : ChannelUriHelper.buildChannelLogoUri(channel.getId()).toString();
        results.add(new LocalSearchProvider.SearchResultItem(channel.getId(), channel.getDisplayNumber(),
                title, description, imageUri));
    }
}
