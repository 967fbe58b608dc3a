/*
 * Searches browsable channels for a query and returns at most 35 matches, run as a Callable.
 * Passes run in ranking order: display number (digit-only queries), name or description, current
 * program title, then current program description. A HashSet of channel ids is passed to addResult
 * and checked before each add to skip channels already matched. Every pass returns as soon as the
 * list reaches the cap, and an empty list comes back if the channel database has not finished
 * loading.
 */
package app.tv;

import android.os.SystemClock;
import android.text.TextUtils;

import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.data.ProgramDataManager;
import com.solrorio.tv.search.ChannelSearcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public final class ChannelSearchTask implements Callable {
    public final ChannelSearcher searcher;
    public final String query;
    /**
     * Result cap; each pass checks the list size after every channel it handles and returns once
     * the size reaches this value.
     */
    public final int maxResults = 35;
    public final int mode = 1;

    public ChannelSearchTask(ChannelSearcher channelSearcher, String query) {
        this.searcher = channelSearcher;
        this.query = query;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        ChannelSearcher channelSearcher = this.searcher;
        // Throws NullPointerException here if the searcher is null.
        channelSearcher.getClass();
        ArrayList arrayList = new ArrayList();
        ChannelDataManager channelDataManager = channelSearcher.channelDataManager;
        // Modes 2 and 3 do not search channels.
        if (!channelDataManager.isDbLoadFinished() || this.mode == 2 || this.mode == 3) {
            return arrayList;
        }
        SystemClock.elapsedRealtime();
        HashSet hashSet = new HashSet();
        List<Channel> browsableChannelList = channelDataManager.getBrowsableChannelList();
        // Lowercased once and reused by every pass.
        String lowerCase = this.query.toLowerCase();
        // Digit-only queries such as "7" try display numbers first, so number matches rank ahead
        // of name matches; an empty query also counts as digit-only.
        if (TextUtils.isDigitsOnly(lowerCase)) {
            for (Channel channel : browsableChannelList) {
                if (!hashSet.contains(channel.getId()) && ChannelSearcher.matchesQuery(channel.getDisplayNumber(), lowerCase)) {
                    channelSearcher.addResult(arrayList, hashSet, channel, null);
                }
                int size = arrayList.size();
                int i = this.maxResults;
                if (size >= i) {
                    return arrayList;
                }
            }
        }
        // Name or description pass; channels already added by number are skipped through the id
        // set.
        for (Channel channel2 : browsableChannelList) {
            if (!hashSet.contains(channel2.getId())) {
                if (ChannelSearcher.matchesQuery(channel2.getDisplayName(), lowerCase) || ChannelSearcher.matchesQuery(channel2.getDescription(), lowerCase)) {
                    channelSearcher.addResult(arrayList, hashSet, channel2, null);
                }
            }
            int size2 = arrayList.size();
            int i2 = this.maxResults;
            if (size2 >= i2) {
                return arrayList;
            }
        }
        // Current program title pass; a channel with no current program is skipped.
        Iterator<Channel> it = browsableChannelList.iterator();
        while (it.hasNext()) {
            Channel next = it.next();
            if (!hashSet.contains(next.getId())) {
                ProgramDataManager programDataManager = channelSearcher.programDataManager;
                Program currentProgram = programDataManager.getCurrentProgram(next.getId());
                // The rating check follows the text match, so a blocked program never adds its
                // channel here, though that channel may already have matched by name.
                if (currentProgram != null && ChannelSearcher.matchesQuery(currentProgram.getTitle(), lowerCase) && !channelSearcher.isRatingBlocked(currentProgram.getContentRatings())) {
                    channelSearcher.addResult(arrayList, hashSet, next, currentProgram);
                }
                int size3 = arrayList.size();
                int i3 = this.maxResults;
                if (size3 >= i3) {
                    return arrayList;
                }
            }
        }
        // Last pass uses the program description with the same rating rule, so title matches above
        // rank ahead of description matches.
        for (Channel channel3 : browsableChannelList) {
            if (!hashSet.contains(channel3.getId())) {
                ProgramDataManager programDataManager2 = channelSearcher.programDataManager;
                Program currentProgram2 = programDataManager2.getCurrentProgram(channel3.getId());
                if (currentProgram2 != null && ChannelSearcher.matchesQuery(currentProgram2.getDescription(), lowerCase) && !channelSearcher.isRatingBlocked(currentProgram2.getContentRatings())) {
                    channelSearcher.addResult(arrayList, hashSet, channel3, currentProgram2);
                }
                int size4 = arrayList.size();
                int i4 = this.maxResults;
                if (size4 >= i4) {
                    return arrayList;
                }
            }
        }
        // Reached when all passes together find fewer than 35 matches, returning the partial list,
        // which may be empty.
        return arrayList;
    }
}
