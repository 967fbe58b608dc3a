/*
 * Packages one of two deferred jobs as a Runnable holding four untyped arguments and a kind. Kind
 * 0 splits a Pair into its Integer and MediaPeriodId halves and forwards them with the load info
 * and media load data to A on field h of an n1_2.a_2's outer instance. Any other kind makes every
 * channel of one input browsable, launches the first matching channel, persists any change and
 * runs an optional callback.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.util.Pair;

import app.events.LoadEventInfo;
import app.events.MediaLoadData;
import app.events.MediaSource;
import com.solrorio.tv.data.Channel;

import com.solrorio.tv.data.ChannelDataManager;
import com.solrorio.tv.util.ChannelUtils;

public final class l1_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    public l1_2(Object first, Object second, Object third, Object fourth, int kind) {
        this.a = kind;
        this.b = first;
        this.c = second;
        this.d = third;
        this.e = fourth;
    }

    @Override
    public final void run() {
        int localKind = this.a;
        Object fourth = this.e;
        Object third = this.d;
        Object second = this.c;
        Object first = this.b;

        // The kind decides how the four Object slots are cast, so a kind that does not match the
        // argument types fails only at run time with ClassCastException.
        switch (localKind) {
            case 0: {
                n1_2.a_2 target = (n1_2.a_2) first;
                Pair<Integer, MediaSource.MediaPeriodId> mediaPeriodId = (Pair<Integer, MediaSource.MediaPeriodId>) second;
                LoadEventInfo loadEventInfo = (LoadEventInfo) third;
                MediaLoadData mediaLoadData = (MediaLoadData) fourth;

                target.this$0.h.A(mediaPeriodId.first, mediaPeriodId.second, loadEventInfo, mediaLoadData);
                return;
            }
            default: {
                ChannelDataManager channelDataManager = (ChannelDataManager) first;
                String inputId = (String) second;
                Context context = (Context) third;
                Runnable callback = (Runnable) fourth;

                Channel channelToLaunch = null;
                boolean needsUpdate = false;

                // The loop walks the whole list rather than stopping at the first match; e.g.
                // three matching channels, two hidden, give two updateBrowsable calls and the
                // first of the three in list order is launched.
                for (Channel channel : channelDataManager.getChannelList()) {
                    if (channel.getInputId().equals(inputId)) {
                        if (!channel.isBrowsable()) {
                            channelDataManager.updateBrowsable(Long.valueOf(channel.getId()), true, true);
                            needsUpdate = true;
                        }
                        if (channelToLaunch == null) {
                            channelToLaunch = channel;
                        }
                    }
                }

                if (channelToLaunch != null) {
                    ChannelUtils.launchChannel(context, channelToLaunch);
                }

                // Notification and the database write happen only when at least one channel
                // changed, and only after the launch.
                if (needsUpdate) {
                    channelDataManager.notifyChannelBrowsableChanged();
                    channelDataManager.applyUpdatedValuesToDb();
                }

                // The callback is optional and runs last, whether or not a matching channel was
                // found.
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }
}
