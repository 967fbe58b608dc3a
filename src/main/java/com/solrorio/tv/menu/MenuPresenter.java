/*
 * A RecyclerView adapter for the channels row. refresh rebuilds channelItems in a fixed order from
 * the activity's current channel and recentChannelIds, then redraws the row. onBindViewHolder
 * picks a click action for each card, binding app-link and channel cards to their data first. Item
 * view types are layout ids, so onCreateViewHolder inflates the type directly. Actions run through
 * the MainActivity: its tuner, overlay manager, channel data manager and launch helper.
 */
package com.solrorio.tv.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.dvr.ui.GenreParser;
import app.dvr.ui.ListEntry;
import app.menu.rows.ChannelsRowItem;
import app.menu.rows.FavoriteAddClickListener;
import app.menu.rows.FavoriteRemoveClickListener;
import app.menu.rows.ReloadClickListener;
import app.menu.rows.SearchClickListener;
import app.menu.rows.ShowPanelClickListener;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.VodMainActivity;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.ChannelDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels row of the Live TV menu: the guide, channel list, search, setup, DVR (with a
 * channel on), VOD, favourite and app-link cards, then the recently watched channels.
 */
public final class MenuPresenter extends RecyclerView.Adapter<MenuPresenter.CardHolder> {
    /** The row's actions that leave the menu: channel setup and a program guide reload. */
    public interface Callbacks {
        void dispatch();

        void reload();
    }

    /** The player the cards act on: its current channel. */
    public static final class Controller {
        public final MainActivity.ChannelTuner player;

        public Controller(MainActivity.ChannelTuner player) {
            this.player = player;
        }
    }

    public final MainActivity activity;
    public final MainActivity mainActivity;
    public final Context context;
    public final Controller controller;
    public final ChannelDataManager favoriteManager;
    public final Callbacks callbacks;
    public List<ChannelsRowItem> channelItems = new ArrayList<>();

    public MenuPresenter(final MainActivity activity) {
        this.activity = activity;
        this.mainActivity = activity;
        this.context = activity.getApplicationContext();
        this.controller = new Controller(activity.channelTuner);
        this.favoriteManager = activity.channelDataManager;
        // Setup and guide reload go through this object, so the setup card calls callbacks rather
        // than the activity.
        this.callbacks = new Callbacks() {
            @Override
            public void dispatch() {
                activity.openChannelSetup();
            }

            @Override
            public void reload() {
                activity.reloadEpg();
            }
        };
    }

    /** Rebuilds the cards for the current channel and the recent channels. */
    public void refresh() {
        // Order: guide, channel list, search, setup, DVR only with a channel on, VOD, then the
        // current channel's favourite and app-link cards, then recent channels. For example, with
        // channel 5 on and recents [5, 9, 12] the row ends with favourite, the optional app link,
        // 9 and 12.
        ArrayList<ChannelsRowItem> items = new ArrayList<>();
        items.add(ChannelsRowItem.GUIDE_CARD);
        items.add(ChannelsRowItem.CHANNEL_LIST_CARD);
        items.add(ChannelsRowItem.SEARCH_CARD);
        items.add(ChannelsRowItem.SETUP_CARD);
        Channel current = activity.channelTuner.currentChannel;
        if (current != null) {
            items.add(ChannelsRowItem.DVR_CARD);
        }
        items.add(ChannelsRowItem.VOD_CARD);
        if (current != null) {
            // A flag of 1 marks a favourite, which gets the remove card; any other value gets the
            // add card.
            items.add(current.getInternalProviderFlag1() == 1L ? ChannelsRowItem.FAV_DEL_CARD : ChannelsRowItem.FAV_ADD_CARD);
            if (current.getAppLinkIntentUri() != null || current.getPackageName() != null) {
                // A fresh item is made on each refresh, copying the shared app-link card's id and
                // layout, because it carries this channel. The bind below therefore matches it by
                // itemId, not by identity.
                ChannelsRowItem appLink = new ChannelsRowItem(ChannelsRowItem.APP_LINK_CARD.itemId, ChannelsRowItem.APP_LINK_CARD.layoutId);
                appLink.channel = current;
                items.add(appLink);
            }
        }
        for (Long id : activity.recentChannelIds) {
            Channel channel = activity.channelDataManager.getChannel(id);
            // Ids missing from the channel data are skipped, and the current channel is not listed
            // twice.
            if (channel != null && (current == null || channel.getId() != current.getId())) {
                items.add(new ChannelsRowItem(channel));
            }
        }
        channelItems = items;
        // The list is replaced rather than edited, so notifyDataSetChanged redraws every card.
        notifyDataSetChanged();
    }

    /** Swaps the favourite card after the current channel's favourite flag changed. */
    public void updateFavoriteButtons() {
        // Pending channel values are written first, then the row is rebuilt so the favourite card
        // follows the current channel's flag.
        favoriteManager.applyUpdatedValuesToDb();
        refresh();
    }

    @Override
    public int getItemCount() {
        return channelItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the card's layout resource id, which onCreateViewHolder inflates as is,
        // so cards with the same layout share recycled holders.
        return channelItems.get(position).layoutId;
    }

    @Override
    public long getItemId(int position) {
        return channelItems.get(position).itemId;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        final ChannelsRowItem item = channelItems.get(position);
        View view = holder.itemView;
        View.OnClickListener listener;
        // Fixed cards are matched by identity with the shared ChannelsRowItem constants.
        if (item == ChannelsRowItem.GUIDE_CARD) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.overlayManager.showProgramGuide();
                }
            };
        } else if (item == ChannelsRowItem.CHANNEL_LIST_CARD) {
            listener = new ShowPanelClickListener(this);
        } else if (item == ChannelsRowItem.SEARCH_CARD) {
            listener = new SearchClickListener(this);
        } else if (item == ChannelsRowItem.SETUP_CARD) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.dispatch();
                }
            };
        } else if (item == ChannelsRowItem.DVR_CARD) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Schedules a recording of the current channel, after the purchase check.
                    Channel current = activity.channelTuner.currentChannel;
                    // The channel is read again at click time, not bind time. Nothing happens when
                    // no channel is on or the purchase check fails.
                    if (current != null && TvUtils.ensureBilling(context)) {
                        Bundle args = new Bundle();
                        args.putLong("channel", current.getId());
                        ListEntry.showDialog(activity, new GenreParser.CustomScheduleFragment(), args, false, true);
                    }
                }
            };
        } else if (item == ChannelsRowItem.VOD_CARD) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.launchIntent(new Intent(activity, VodMainActivity.class));
                }
            };
        } else if (item == ChannelsRowItem.FAV_ADD_CARD) {
            listener = new FavoriteAddClickListener(this);
        } else if (item == ChannelsRowItem.FAV_DEL_CARD) {
            listener = new FavoriteRemoveClickListener(this);
        } else if (item.itemId == ChannelsRowItem.APP_LINK_CARD.itemId && view instanceof AppLinkCardView) {
            final AppLinkCardView card = (AppLinkCardView) view;
            // Runs on every bind and restarts the label, icon and poster loads for anything not
            // cached.
            card.bind(item.channel);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is read at click time. With neither an app link nor a leanback
                    // launch intent, the click does nothing.
                    if (card.getIntent() != null) {
                        activity.launchIntent(card.getIntent());
                    }
                }
            };
        } else if (item.channel != null && view instanceof ChannelCardView) {
            ((ChannelCardView) view).bind(item.channel,
                    app.tv.playback.AppComponents.from(context).getProgramDataManager().getCurrentProgram(item.channel.getId()));
            // The card was bound with a program fetched synchronously from the provider, so each
            // channel card bind runs one query.
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As app.ui.TunerClickHandler's channel card click: tunes only after the purchase check.
                    if (TvUtils.ensureBilling(context)) {
                        // Tuning, the onChannelTuned notice and hiding the overlays with argument
                        // 4 all run only when the purchase check passes.
                        activity.tuneToChannel(item.channel);
                        activity.onChannelTuned(item.channel.getId());
                        activity.overlayManager.hideOverlays(4);
                    }
                }
            };
        } else {
            // Any card that matches none of the cases above, such as a channel card whose view is
            // another type, gets a ReloadClickListener.
            listener = new ReloadClickListener(this);
        }
        // Set on every bind, replacing whatever listener a recycled view had.
        view.setOnClickListener(listener);
    }

    public static final class CardHolder extends RecyclerView.ViewHolder {
        public CardHolder(View view) {
            super(view);
        }
    }
}
