/*
 * Builds the group list anew on every call from the channel data manager's current channels, so a
 * group's index can shift when the channels change. The two fixed entries always sit at 0 and 1,
 * and the named groups follow, sorted while ignoring case. `getGroupCount`, `getCanonicalGroup`
 * and `indexOf` each rebuild the list.
 */
package com.solrorio.tv.data;

import android.content.Context;
import android.text.TextUtils;

import app.tv.playback.AppComponents;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The channel groups of the quick channel list: 0 all channels, 1 favourites, then the groups
 * named in the channels' network affiliation (comma separated), in alphabetical order.
 */
public final class GroupItems {
    public static final String ALL_CHANNELS = "All Channels";
    public static final String FAVORITES = "Favorites";

    public final Context context;

    public GroupItems(Context context) {
        this.context = context;
    }

    public ArrayList<String> getGroups() {
        ArrayList<String> groups = new ArrayList<>();
        groups.add(ALL_CHANNELS);
        groups.add(FAVORITES);
        // Without a context, only the two fixed entries are returned.
        if (context == null) {
            return groups;
        }
        // The set ignores case, so "News" and "news" count as one group, keeping the spelling seen
        // first.
        TreeSet<String> named = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Channel channel : AppComponents.from(context).getChannelDataManager().getChannelList()) {
            String affiliation = channel.getNetworkAffiliation();
            if (TextUtils.isEmpty(affiliation)) {
                continue;
            }
            // Each piece is trimmed, e.g. "Sports, News ,," gives Sports and News. Blank pieces
            // are dropped.
            for (String group : affiliation.split(",")) {
                if (!TextUtils.isEmpty(group.trim())) {
                    named.add(group.trim());
                }
            }
        }
        groups.addAll(named);
        return groups;
    }

    public int getGroupCount() {
        return getGroups().size();
    }

    /** The group's name; an index out of range gives the first group. */
    public String getCanonicalGroup(Integer index) {
        ArrayList<String> groups = getGroups();
        if (index == null || index < 0 || index >= groups.size()) {
            return groups.get(0);
        }
        return groups.get(index);
    }

    public int indexOf(String group) {
        // Returns -1 for a name that is not in the list. This match is case-sensitive, unlike the
        // set that built the list.
        return getGroups().indexOf(group);
    }
}
