/*
 * Checkbox option for one genre on the channel genre screen. Selecting it toggles the box; then,
 * for a premium user with a loaded channel, it adds or removes the genre in the selection list. If
 * that list is non-empty, it rebuilds and persists the channel with those genres and merges an
 * AvContent carrying them as a comma-joined string. refresh() seeds the box and the list from the
 * channel's current genres array.
 */
package app.settings.ui;

import android.text.TextUtils;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.tv.settings.OnScreenGenresActivity;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ContentMerger;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tv.R;

import app.playlist.PrefsHelper;
import com.solrorio.tuner.util.ChannelUtil;
import options.CheckBoxOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GenreSelectionItem extends CheckBoxOption {

    public final OnScreenGenresActivity activity;

    public final String genre;

    /**
     * Genres the channel already has; refresh checks this item when its genre appears here.
     */
    public final String[] genres;

    /**
     * Selection list held by reference from the constructor, so items given the same list edit it
     * together.
     */
    public final List selectedGenres;

    @Override
    public final void onSelected() {
        // The toggle runs before both guards below, so the box flips even when they return without
        // saving.
        setChecked(!this.checked);
        OnScreenGenresActivity activity = this.activity;
        if (activity.channel == null) {
            return;
        }
        if (!PrefsHelper.isPremiumUser(activity)) {
            String featureMessage = OnScreenGenresActivity.instance.getResources().getString(R.string.billing_premium_feature);
            String title = OnScreenGenresActivity.instance.getResources().getString(R.string.notice);
            activity.helper.showToast(featureMessage, title);
            return;
        }
        boolean checked = this.checked;
        String genre = this.genre;
        List selectedGenres = this.selectedGenres;
        // Unchecking removes the genre if it is listed, and checking adds it only if it is absent,
        // so the list holds each genre once; for example, News and Sports with Sports unchecked
        // leaves just News.
        if (checked == false && genre != null && selectedGenres.contains(genre)) {
            selectedGenres.remove(genre);
        }
        boolean checked2 = this.checked;
        if (checked2) {
            String genre2 = this.genre;
            if (genre2 != null && !selectedGenres.contains(genre2)) {
                selectedGenres.add(genre2);
            }
        }
        // When the list is empty nothing is rebuilt, persisted or merged, so unchecking the last
        // genre changes only the box.
        boolean nonEmpty = selectedGenres.size() > 0;
        if (nonEmpty) {
            OnScreenGenresActivity instance = OnScreenGenresActivity.instance;
            ChannelInfo channel = activity.channel;

            int size = selectedGenres.size();
            // The genres go in the fifth rebuild argument, with the two before it null.
            String[] genresArray = (String[]) selectedGenres.toArray(new String[size]);
            ChannelInfo channelInfo = ChannelImporter.rebuildChannel(
                    instance,
                    channel,
                    null,
                    null,
                    genresArray);


            OnScreenGenresActivity keep = OnScreenGenresActivity.instance;
            String currentUserId = PrefsHelper.getCurrentUserId();
            ChannelUtil.updateChannel(keep, currentUserId, channelInfo);

            String iconUrl = null;
            try {
                Object logoValue = null;
                if (activity.channel.getProviderData() != null && activity.channel.getProviderData()
                        .get("channel_logo") != null) {
                    logoValue = activity.channel.getProviderData()
                            .get("channel_logo");
                }
                String logoUrl = null;
                if (logoValue != null) {
                    logoUrl = logoValue.toString();
                }
                iconUrl = logoUrl;
            } catch (ChannelModelData.MissingParamException unused2) {
            }

            // avCopy stays null if building the content fails, which skips the merge below; the
            // channel was already persisted above.
            AvContent avCopy = null;
            try {
                if (activity.channel.getProviderData() != null && activity.channel.getProviderData()
                        .get("epg_id") != null) {
                    // a non-numeric epg id aborts the update
                    Integer.parseInt(activity.channel.getProviderData()
                            .get("epg_id")
                            .toString());
                }
                AvContent content = new AvContent(
                        channelInfo.getDisplayName(),
                        iconUrl,
                        channelInfo.description,
                        channelInfo.group,
                        channelInfo.getProviderData()
                                .getVideoUrl());
                // Genres are stored joined with a comma and a space, for example News, Sports.
                content.setGenres(TextUtils.join(", ", selectedGenres));
                avCopy = content;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AvContent merging = avCopy;
            if (merging != null) {
                new IptvServiceLoader(OnScreenGenresActivity.instance);
                IptvService service = IptvServiceLoader.resolve(channelInfo.playlistId);
                ContentMerger merger = new ContentMerger(OnScreenGenresActivity.instance, service);
                merger.mergeContent(merging);
            }
        }
    }

    @Override
    public final void refresh() {
        super.refresh();
        // Membership is tested with equals on a fixed-size list view of the array; a matching
        // genre is also added to the selection list once.
        List asList = Arrays.asList(genres);
        String genre = this.genre;
        if (asList.contains(genre)) {
            setChecked(true);
            List selectedGenres = this.selectedGenres;
            if (!selectedGenres.contains(genre)) {
                selectedGenres.add(genre);
            }
        }
    }


    public GenreSelectionItem(OnScreenGenresActivity activity, String text, String genre, String[] genres, ArrayList selectedGenres) {
        super(text);
        this.activity = activity;
        this.genre = genre;
        this.genres = genres;
        this.selectedGenres = selectedGenres;
    }
}
