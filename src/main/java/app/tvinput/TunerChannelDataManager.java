/*
 * Keeps an in-memory index of one TV input's channels and writes channel changes back to the TV
 * provider, with message work running on its own HandlerThread. Message 3 reloads this input's
 * channel rows into channelsById, idsByChannel and channelsByKey and then notifies listeners. The
 * constructor, a ContentObserver and cache misses in getChannelId and getChannel all queue that
 * reload. Message 2 inserts or updates one channel and batches the inserts. When applyPending and
 * ready are set and no other message 2 waits, it deletes staleChannels and flushes leftover
 * inserts.
 */
package app.tvinput;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.activity.z;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;

import concurrent.TaskThreadPool;

import tvcontract.ChannelUriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TunerChannelDataManager implements Handler.Callback {

    public static final int NO_ID = TunerConstants.NO_ID;

    public final String inputId;
    public final Context context;
    public final Uri channelsUri;
    /**
     * Maps a channel's originalNetworkId to its provider row id; only getChannelId writes it, and
     * the reload in message 3 never clears it.
     */
    public ConcurrentSkipListMap<Long,Long> channelIdsByProgramId;
    public final ConcurrentHashMap<Long, ChannelInfo> channelsById;
    /**
     * Reverse of channelsById; getChannelId reads it first, and message 2 also records new
     * channels here under their non-positive id until the next reload.
     */
    public final ConcurrentHashMap<ChannelInfo, Long> idsByChannel;
    /**
     * Sorted by ChannelInfo.getKey(); the reload leaves out channels whose key is null, so this
     * map can hold fewer entries than channelsById.
     */
    public final ConcurrentSkipListMap<String, ChannelInfo> channelsByKey;
    /**
     * Read only by message 2 and never set in this class; cleanup runs only after something else
     * sets it to true.
     */
    public final AtomicBoolean applyPending;
    /**
     * Insert operations waiting for applyBatch; message 2 flushes it at 200 entries and again
     * during cleanup, and clears it even when the batch fails.
     */
    public final ArrayList<ContentProviderOperation> pendingOperations;
    public final HandlerThread handlerThread;
    public final Handler handler;
    /**
     * While true, message 2 tracks updated channels, spares them from deletion and queues logo
     * requests; the cleanup in message 2 sets it back to false.
     */
    public final AtomicBoolean ready;
    public final ArrayList<ChannelInfo> updatedChannels;
    /**
     * Channels deleted from the provider at cleanup; a message 2 for an equal channel while ready
     * is true removes it first.
     */
    public final ArrayList<ChannelInfo> staleChannels;
    public final ArrayList channelList;
    /**
     * Copy-on-write set, so a listener added or removed while message 3 iterates doesn't disturb
     * the loop.
     */
    public final CopyOnWriteArraySet<OnLoadFinishedListener> listeners;
    public final ContentObserver contentObserver;
    public boolean loaded;


    /**
     * Called on the handler thread after each reload in message 3, once the maps hold the fresh
     * rows.
     */
    public interface OnLoadFinishedListener{
        void onLoadFinished();
    }

    public static final class ReleaseRequest extends Object{

    }

    /**
     * Payload for message 5; uri is the channel row that message 2 updated, or null when message 2
     * inserted the channel.
     */
    public static final class ChannelLogoRequest extends Object{
        public final ChannelInfo channel;
        public final Uri uri;

        public ChannelLogoRequest(ChannelInfo info, Uri uri) {
            this.channel = info;
            this.uri = uri;
        }
    }



    /**
     * Starts the handler thread and registers the observer at once, so a full reload is already
     * queued when the constructor returns. The observer covers the whole Channels.CONTENT_URI
     * tree, so changes to rows of any input trigger a reload.
     */
    public TunerChannelDataManager(Context context, String inputId) {
        this.channelIdsByProgramId = new ConcurrentSkipListMap<>();

        this.applyPending = new AtomicBoolean();
        this.listeners =  new CopyOnWriteArraySet();
        this.pendingOperations = new ArrayList<>();
        this.context = context;
        this.inputId = inputId;
        this.channelsUri = ChannelUriHelper.buildChannelsUriForInput(inputId);
        this.channelsById = new ConcurrentHashMap<>();
        new HashMap();
        this.idsByChannel = new ConcurrentHashMap<>();
        this.channelsByKey = new ConcurrentSkipListMap<>();
        this.channelList = new ArrayList();
        this.handlerThread = new HandlerThread("TvInputServiceBackgroundThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), this);
        this.ready = new AtomicBoolean();
        this.updatedChannels = new ArrayList<>();
        this.staleChannels = new ArrayList<>();
        this.channelIdsByProgramId = new ConcurrentSkipListMap<>();
        // Because this handler is passed in, onChange runs on the handler thread; the hasMessages
        // check collapses a burst of change notifications into one queued reload.
        this.contentObserver = new ContentObserver(this.handler) {
            public final void onChange(boolean selfChange) {
                if (!TunerChannelDataManager.this.handler.hasMessages(3)) {
                    TunerChannelDataManager.this.handler.sendEmptyMessage(3);
                }
            }

        };
        context.getContentResolver().registerContentObserver(ChannelUriHelper.Channels.CONTENT_URI, true, this.contentObserver);
        if (!this.handler.hasMessages(3)) {
            this.handler.sendEmptyMessage(3);
        }
    }

    /**
     * Returns the provider row id of the channel equal to channelInfo, or -1 when none matches or
     * the query fails. A cached id other than -1 returns at once. Otherwise a reload is queued and
     * this input's rows are scanned on the calling thread, and the first equal row is stored in
     * all four maps. For example, a cached 42 returns 42, and an uncached channel with no equal
     * row returns -1.
     */
    public final long getChannelId(final ChannelInfo channelInfo) {
        Long longValue;
        Long l;
        Long noId = Long.valueOf(-1);
        Context localApplicationContext =context;
        // The lookup is by channel equality in both states, so ChannelInfo.equals and hashCode
        // decide cache hits.
        if (ready.get()) {
            l = idsByChannel.get(channelInfo);
            longValue = Long.valueOf(channelIdsByProgramId.size());
        } else {
            l = idsByChannel.get(channelInfo);
            longValue = Long.valueOf(idsByChannel.size());
        }
        if (l == null || l.longValue() == -1) {
            // Not cached yet: request a reload and look the channel up directly
            handler.sendEmptyMessage(3);
            try {
                Cursor query = localApplicationContext.getContentResolver().query(channelsUri, ChannelInfo.PROJECTION, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            do {
                                ChannelInfo candidate = ChannelInfo.fromCursor(query);
                                if (candidate.equals(channelInfo)) {
                                    // This map is keyed by the row's originalNetworkId, and the
                                    // other three store the caller's channelInfo rather than
                                    // candidate, so later hits return the caller's object.
                                    channelIdsByProgramId.put(Long.valueOf(candidate.originalNetworkId), Long.valueOf(candidate.id));
                                    idsByChannel.put(channelInfo, Long.valueOf(candidate.id));
                                    channelsById.put(Long.valueOf(candidate.id), channelInfo);
                                    channelsByKey.put(candidate.getKey(), channelInfo);
                                    longValue = Long.valueOf(candidate.id);
                                    query.close();
                                    return longValue.longValue();
                                }
                            } while (query.moveToNext());
                        }
                        query.close();
                    } catch (Throwable e) {
                        try {
                            query.close();
                        } catch (Throwable th3) {
                            e.addSuppressed(th3);
                        }
                        throw e;
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            longValue = noId;
        } else {
            longValue = l;
        }
        return longValue.longValue();
    }


    /**
     * Dispatches on message.what. Values 2 to 7 return true after their work, and any other value
     * returns false so the Handler falls back to its own handleMessage.
     */
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                ((ReleaseRequest) message.obj).getClass();
                if (getChannelId(null) > 0) {
                    throw null;
                }
                break;
            case 2:
                // A null obj skips the write and goes straight to the cleanup check below.
                ChannelInfo info = (ChannelInfo) message.obj;
                ArrayList<ChannelInfo> stale = staleChannels;
                AtomicBoolean readyFlag = this.ready;
                ArrayList<ContentProviderOperation> pending = this.pendingOperations;
                if (info != null) {
                    // Any id of 0 or below, including the -1 that getChannelId returns on a miss,
                    // sends the channel down the insert branch.
                    long channelId = getChannelId(info);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("input_id", this.inputId);
                    // putAll can replace input_id with the channel's own value; updates keep that
                    // value, while the insert branch sets it back to this manager's inputId.
                    contentValues.putAll(info.toContentValues());
                    Uri channelUri = null;
                    if (channelId <= 0) {
                        contentValues.put("input_id", this.inputId);
                        if (info.packageName == null) {
                            contentValues.put("package_name", this.context.getPackageName());
                        }
                        if (info.inputId == null) {
                            contentValues.put("input_id", this.inputId);
                        }
                        if (info.type == null) {
                            contentValues.put("type", "TYPE_OTHER");
                        }
                        try {
                            contentValues.put("browsable", 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // New channels are inserted in batches
                        pending.add(ContentProviderOperation.newInsert(ChannelUriHelper.Channels.CONTENT_URI).withValues(contentValues).build());
                        // Inserts are applied in batches of 200: the 200th queued insert sends
                        // them all and empties the list, and any remainder waits for cleanup. A
                        // failed batch is dropped and cleared all the same.
                        if (pending.size() >= 200) {
                            info.getKey();
                            try {
                                this.context.getContentResolver().applyBatch("com.galmetix.media.tv", pending);
                            } catch (RemoteException | OperationApplicationException ignored) {
                            }
                            pending.clear();
                        }
                    } else {
                        channelUri = ChannelUriHelper.buildChannelUri(channelId);
                        this.context.getContentResolver().update(channelUri, contentValues, null, null);
                    }
                    // For an insert this stores the non-positive id, e.g. -1, so several new
                    // channels share key -1 in channelsById, with the last one winning, until a
                    // reload brings in the real row ids.
                    info.id = channelId;
                    this.channelsById.put(Long.valueOf(channelId), info);
                    this.idsByChannel.put(info, Long.valueOf(channelId));
                    if (readyFlag.get()) {
                        this.updatedChannels.add(info);
                        stale.remove(info);
                        // Logo work is queued as message 5 on the same thread and runs after this
                        // message finishes; channelUri is still null for an inserted channel.
                        this.handler.obtainMessage(5, new ChannelLogoRequest(info, channelUri)).sendToTarget();
                    }
                }
                // Once no more updates are queued, delete stale channels and flush pending inserts
                if (this.applyPending.get() && readyFlag.get() && !this.handler.hasMessages(2)) {
                    // Clearing ready first makes this cleanup run once per ready period; later
                    // message 2s stop tracking channels and requesting logos until ready is set
                    // again.
                    readyFlag.set(false);
                    if (!stale.isEmpty()) {
                        ArrayList deletes = new ArrayList();
                        Iterator<ChannelInfo> it = stale.iterator();
                        while (it.hasNext()) {
                            ChannelInfo next = it.next();
                            deletes.add(ContentProviderOperation.newDelete(ChannelUriHelper.buildChannelUri(next.id)).build());
                            // Deletes go out in chunks of 100, and the call after the loop sends
                            // the rest: 250 stale channels give 100, 100, then 50, and exactly 100
                            // leaves an empty final list.
                            if (deletes.size() >= 100) {
                                next.getKey();
                                try {
                                    this.context.getContentResolver().applyBatch("com.galmetix.media.tv", deletes);
                                } catch (RemoteException | OperationApplicationException ignored) {
                                }
                                deletes.clear();
                            }
                        }
                        try {
                            this.context.getContentResolver().applyBatch("com.galmetix.media.tv", deletes);
                        } catch (RemoteException | OperationApplicationException ignored) {
                        }
                        deletes.clear();
                    }
                    // Sends inserts left below the 200 threshold, so by the end of cleanup every
                    // queued insert has been applied or dropped.
                    if (pending.size() > 0) {
                        info.getKey();
                        try {
                            this.context.getContentResolver().applyBatch("com.galmetix.media.tv", pending);
                        } catch (RemoteException | OperationApplicationException ignored) {
                        }
                        pending.clear();
                    }
                }
                break;
            case 3:
                this.handler.removeMessages(3);
                this.loaded = false;
                ArrayList channels = new ArrayList();
                try {
                    Cursor cursor = this.context.getContentResolver().query(this.channelsUri, ChannelInfo.PROJECTION, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    // A row that fails to parse is logged and skipped; in a
                                    // do-while, continue jumps to the moveToNext condition, so the
                                    // scan still advances.
                                    try {
                                        channels.add(ChannelInfo.fromCursor(cursor));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                }
                                while (cursor.moveToNext());

                            }

                        } catch (Throwable th) {
                            try {
                                cursor.close();
                            }catch (Throwable throwable){
                                th.addSuppressed(throwable);
                            }
                            throw th;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
                // The maps are cleared and refilled with this pass's rows; when the query failed
                // or found nothing, channels is empty and the cache ends up empty too.
                this.channelList.clear();
                this.channelList.addAll(channels);
                this.channelsById.clear();
                this.idsByChannel.clear();
                this.channelsByKey.clear();
                Iterator channelIterator = channels.iterator();
                while (channelIterator.hasNext()) {
                    ChannelInfo channel = (ChannelInfo) channelIterator.next();
                    this.channelsById.put(Long.valueOf(channel.id), channel);
                    this.idsByChannel.put(channel, Long.valueOf(channel.id));
                    // A channel with a null key stays in channelsById and idsByChannel but is left
                    // out of channelsByKey.
                    if (channel.getKey() != null) {
                        this.channelsByKey.put(channel.getKey(), channel);
                    }
                }
                this.loaded = true;
                Iterator listenerIterator = this.listeners.iterator();
                while (listenerIterator.hasNext()) {
                    ((OnLoadFinishedListener) listenerIterator.next()).onLoadFinished();
                }
                break;
            case 4:
                ChannelInfo requested = (ChannelInfo) message.obj;
                break;
            case 5:
                ChannelLogoRequest channelLogoRequest = (ChannelLogoRequest) message.obj;
                ChannelInfo logoChannel = channelLogoRequest.channel;
                Uri uri = channelLogoRequest.uri;
                if (logoChannel != null && !TextUtils.isEmpty(logoChannel.channelLogo)) {
                    try {
                        if (ArtworkCache.instance == null) {
                            ArtworkCache.instance = new ArtworkCache();
                        }
                        ArtworkCache artworkCache = ArtworkCache.instance;
                        TaskThreadPool instance = MediaExecutor.parallelPool;
                        MediaExecutor mediaExecutor;
                        synchronized (MediaExecutor.class) {
                            if (MediaExecutor.instance == null) {
                                MediaExecutor.instance = new MediaExecutor();
                            }
                            mediaExecutor = MediaExecutor.instance;
                        }
                        // ArtworkCache and MediaExecutor are created on first use, the latter
                        // under its class lock. The download is only scheduled here, so this
                        // thread doesn't wait for it.
                        mediaExecutor.schedule(this.context, artworkCache, ChannelUriHelper.buildChannelLogoUri(uri), logoChannel.channelLogo);
                        break;
                    } catch (Exception e_1) {
                        e_1.printStackTrace();
                        break;
                    }
                }
                break;
            case 6:
                break;
            case 7:
                // The EPG permission check is done once and cached
                if (z.o == null) {
                    z.o = this.context.checkSelfPermission("com.android.providers.tv.permission.ACCESS_ALL_EPG_DATA") == 0;
                }
                boolean booleanValue = z.o;
                try {
                    if (booleanValue) {
                        Cursor query = this.context.getContentResolver().query(this.channelsUri, ChannelInfo.PROJECTION,
                                "internal_provider_flag1<>?", new String[]{Integer.toString(6)}, null);
                        if (query != null) {
                            try {
                                query.moveToFirst();
                            } catch (Throwable th) {
                                try {
                                    query.close();
                                } catch (Throwable suppressed) {
                                    th.addSuppressed(suppressed);
                                }
                                throw th;
                            }
                        }
                        if (query != null) {
                            query.close();
                        }
                        break;
                    }
                    Cursor cursor = this.context.getContentResolver().query(this.channelsUri,
                            new String[]{"internal_provider_flag1"}, null, null, null);
                    if (cursor != null) {
                        try {
                            // Without the permission only internal_provider_flag1 is read, and the
                            // loop walks rows until one whose value isn't 6 or until the cursor
                            // ends.
                            while (cursor.moveToNext() && cursor.getInt(0) == 6) {
                            }
                        } catch (Throwable th) {
                            try {
                                cursor.close();
                            } catch (Throwable suppressed) {
                                th.addSuppressed(suppressed);
                            }
                            throw th;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    public final String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("TunerChannelDataManager[");
        sb.append(this.inputId);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns the cached channel for a row id. On a miss it queues a reload and reads that single
     * row directly, without caching it, and returns null when the row is absent or the query
     * fails.
     */
    public final ChannelInfo getChannel(long channelId) {
        ChannelInfo channelInfo = (ChannelInfo) this.channelsById.get(Long.valueOf(channelId));
        if (channelInfo != null) {
            return channelInfo;
        }
        this.handler.sendEmptyMessage(3);
        try {
            Cursor query = this.context.getContentResolver().query(ChannelUriHelper.buildChannelUri(channelId), ChannelInfo.PROJECTION, null, null, null);
            if (query != null) {
                try {
                    channelInfo = query.moveToFirst() ? ChannelInfo.fromCursor(query) : null;
                    query.close();
                } catch (Throwable e_) {
                    try {
                        query.close();
                    } catch (Throwable th5) {
                        e_.addSuppressed(th5);
                    }
                    throw e_;
                }
            }
        } catch (Exception e_) {
            e_.printStackTrace();
        }
        if (channelInfo == null) {
            return null;
        }
        return channelInfo;
    }
}
