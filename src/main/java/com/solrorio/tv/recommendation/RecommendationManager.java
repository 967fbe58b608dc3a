/*
 * Rebuilds a list of recommended channels from the comma-separated recent channel ids that the
 * Live TV screen stores in shared preferences. Only ids that resolve to a browsable channel are
 * kept, in stored order. Any channelListener callback reruns onChannelsReady, as does an MSG_START
 * message handled after the channel database has loaded. onChannelsReady refills
 * recommendedChannels in place and then calls each listener.
 */
package com.solrorio.tv.recommendation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.ChannelDataManager;

import java.util.ArrayList;

/**
 * Recommends channels: the recently watched ones (as the Live TV screen stores them), most recent
 * first. Listeners hear when the recommendations change.
 */
public final class RecommendationManager {
    public static final int MSG_START = 1000;

    public interface Listener {
        void onUpdated();
    }

    public final Context context;
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public final ArrayList<Channel> recommendedChannels = new ArrayList<>();
    public final ChannelDataManager channelDataManager;
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // An MSG_START that arrives before the database load is finished is dropped and not
            // retried.
            if (msg.what == MSG_START && channelDataManager.isDbLoadFinished()) {
                onChannelsReady();
            }
        }
    };
    public final ChannelDataManager.Listener channelListener = new ChannelDataManager.Listener() {
        @Override
        public void onLoadFinished() {
            onChannelsReady();
        }

        @Override
        public void onChannelListUpdated() {
            onChannelsReady();
        }

        @Override
        public void onChannelBrowsableChanged() {
            onChannelsReady();
        }
    };

    public RecommendationManager(Context context, ChannelDataManager channelDataManager) {
        // Keeps the application context, so the manager does not hold the activity or service it
        // was given.
        this.context = context.getApplicationContext();
        this.channelDataManager = channelDataManager;
    }

    /** Recomputes the recommendations from the recent channels and tells the listeners. */
    public void onChannelsReady() {
        // Clearing first means that, with nothing stored, the listeners are told about an empty
        // list.
        recommendedChannels.clear();
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_FEATURES, Context.MODE_PRIVATE);
        String recent = prefs.getString(MainActivity.KEY_RECENT_CHANNELS, null);
        if (recent != null) {
            for (String id : TextUtils.split(recent, ",")) {
                try {
                    // An id such as "12" that no longer names a channel, or names one hidden from
                    // browsing, is skipped. A non-numeric id is logged and skipped.
                    Channel channel = channelDataManager.getChannel(Long.parseLong(id));
                    if (channel != null && channel.isBrowsable()) {
                        recommendedChannels.add(channel);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Iterates over a copy, so a listener can add or remove listeners inside onUpdated without
        // a ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onUpdated();
        }
    }
}
