// First-commit text of CompositeCallback as R8 had merged it: the project callbacks, which CompositeCallback
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.media3.exoplayer.DecoderReuseEvaluation;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import a4.PrefsContract;
import transport.Encoding;
import g4.TaskCallback;
import g9.ClientMetrics;
import g9.GlobalMetrics;
import g9.LogEventDropped;
import g9.LogSourceMetrics;
import g9.StorageMetrics;
import g9.TimeWindow;
import h9.LogUtil;
import app.billing.PurchaseUpdateHandler;
import app.billing.SubscriptionManager;
import k9.EventStore;
import k9.EventStore.RowHandler;
import k9.EventStoreConfig;
import k9.UploadStateHandler;
import app.bundle.MediaFormat;
import p1.ListenerSet;
import app.playlist.PrefsHelper;
import app.playlist.PurchaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Shared callback; the meaning of the three held objects depends on which interface is invoked.
public final class CompositeCallbackLibraryLambdas implements ListenerSet.EventInvoker, TaskCallback, RowHandler, Continuation {
    /**
     * Roles depend on the method called. database holds a PurchaseUpdateHandler,
     * FirebaseRemoteConfig, EventStore or DrmSession, and entries and builder hold the matching
     * second and third objects.
     */
    public final Object database;
    public final Object entries;
    public final Object builder;

    public CompositeCallbackLibraryLambdas(Object obj, Object obj2, Object obj3) {
        this.database = obj;
        this.entries = obj2;
        this.builder = obj3;
    }

    /**
     * Only a billing result whose a field is 0 does anything. Two preferences are written through
     * separate editors, each applied on its own, and then the listener is told of the result with
     * the second flag true.
     */
    @Override
    public final void onSubscriptionVerified() {
        PurchaseUpdateHandler handler = (PurchaseUpdateHandler) this.database;
        com.android.billingclient.api.c_2 billingResult = (com.android.billingclient.api.c_2) this.entries;
        Context context = (Context) this.builder;
        if (billingResult.a == 0) {
            try {
                PrefsContract.Editor editor = (PrefsContract.Editor) PrefsHelper.getPreferences(context).edit();
                editor.putBoolean("sub.ctv.month", true);
                editor.apply();
                PrefsContract.Editor editor2 = (PrefsContract.Editor) PrefsHelper.getPreferences(context).edit();
                editor2.putInt("ctv.vat", 0);
                editor2.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SubscriptionManager.Listener listener = handler.subscriptionManager.listener;
            // The listener must be a PurchaseFragment, or the cast throws ClassCastException.
            if (listener != null) {
                ((PurchaseFragment) listener).onPurchaseResult(billingResult.a, true);
            }
        }
    }

    @Override
    public final Object then(Task task) {
        // Passes this FirebaseRemoteConfig, the two held tasks and the completed task to
        // FirebaseRemoteConfig.g and returns its result.
        return FirebaseRemoteConfig.g((FirebaseRemoteConfig) this.database, (Task) this.entries, (Task) this.builder, task);
    }

    /**
     * Builds ClientMetrics from rows of dropped-event counts: column 0 names the log source,
     * column 1 is a reason code and column 2 a count. Rows are grouped per source in the held map.
     * Per-source metrics, the upload time window, storage size and metadata are then added to the
     * held builder.
     */
    @Override
    public final Object apply(Object obj) {
        Map map = (Map) this.entries;
        ClientMetrics.Builder metricsBuilder = (ClientMetrics.Builder) this.builder;
        Cursor cursor = (Cursor) obj;
        Encoding encoding = EventStore.ENCODING;
        while (cursor.moveToNext()) {
            String string = cursor.getString(0);
            int i = cursor.getInt(1);
            // Map the stored reason code to its enum value, falling back to REASON_UNKNOWN.
            LogEventDropped.Reason reason = LogEventDropped.Reason.REASON_UNKNOWN;
            if (i != LogEventDropped.Reason.REASON_UNKNOWN.getNumber()) {
                reason = LogEventDropped.Reason.MESSAGE_TOO_OLD;
                if (i != LogEventDropped.Reason.MESSAGE_TOO_OLD.getNumber()) {
                    reason = LogEventDropped.Reason.CACHE_FULL;
                    if (i != LogEventDropped.Reason.CACHE_FULL.getNumber()) {
                        reason = LogEventDropped.Reason.PAYLOAD_TOO_BIG;
                        if (i != LogEventDropped.Reason.PAYLOAD_TOO_BIG.getNumber()) {
                            reason = LogEventDropped.Reason.MAX_RETRIES_REACHED;
                            if (i != LogEventDropped.Reason.MAX_RETRIES_REACHED.getNumber()) {
                                reason = LogEventDropped.Reason.INVALID_PAYLOD;
                                if (i != LogEventDropped.Reason.INVALID_PAYLOD.getNumber()) {
                                    reason = LogEventDropped.Reason.SERVER_ERROR;
                                    if (i != LogEventDropped.Reason.SERVER_ERROR.getNumber()) {
                                        // Example: a code that matches none of the seven reasons
                                        // is logged through LogUtil and stored as REASON_UNKNOWN.
                                        LogUtil.log(i, "SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN");
                                        reason = LogEventDropped.Reason.REASON_UNKNOWN;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            long droppedCount = cursor.getLong(2);
            // Rows for the same source append to one list. Example: two rows for source "a" with
            // counts 5 and 2 map "a" to two LogEventDropped entries in row order.
            if (!map.containsKey(string)) {
                map.put(string, new ArrayList());
            }
            ((List) map.get(string)).add(new LogEventDropped(droppedCount, reason));
        }
        // Each map entry, including any the map held before this call, becomes one
        // LogSourceMetrics, added in the map's iteration order.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            int version = LogSourceMetrics.VERSION;
            new ArrayList();
            String str = (String) entry.getKey();
            List list = (List) entry.getValue();
            LogSourceMetrics sourceMetrics = new LogSourceMetrics(str, Collections.unmodifiableList(list));
            metricsBuilder.sourceMetrics.add(sourceMetrics);
        }
        // The clock is read once, before the transaction, and passed to UploadStateHandler to
        // build the time window.
        long time = ((EventStore) this.database).clock.getTime();
        SQLiteDatabase db = ((EventStore) this.database).getDatabase();
        db.beginTransaction();
        TimeWindow timeWindow;
        // endTransaction runs in finally, so the transaction is always closed. If the query
        // throws, setTransactionSuccessful is skipped, the transaction is rolled back and the
        // exception propagates.
        try {
            timeWindow = (TimeWindow) EventStore.query(db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]), new UploadStateHandler(time));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        metricsBuilder.window = timeWindow;
        // Storage in use is page_count times page_size. For example, 100 pages of 4096 bytes give
        // 409600 bytes, paired with the default maximum storage size.
        metricsBuilder.globalMetrics = new GlobalMetrics(new StorageMetrics(((EventStore) this.database).getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong() * ((EventStore) this.database).getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong(), EventStoreConfig.DEFAULT.maxStorageSizeInBytes));
        metricsBuilder.metadata = ((EventStore) this.database).metadataProvider.get();
        // The result wraps the builder's source metrics in an unmodifiable view, so later
        // additions to the builder's list show through it.
        ClientMetrics metrics = new ClientMetrics(metricsBuilder.window, Collections.unmodifiableList(metricsBuilder.sourceMetrics), metricsBuilder.globalMetrics, metricsBuilder.metadata);
        return metrics;
    }

    /**
     * The argument must be a DrmSessionManager. It receives the two-argument
     * onAudioInputFormatChanged first, then the overload that also takes the decoder reuse
     * evaluation.
     */
    @Override
    public final void invoke(Object obj) {
        DrmSessionManager drmSessionManager = (DrmSessionManager) obj;
        drmSessionManager.onAudioInputFormatChanged((DrmSessionManager.DrmSession) this.database, (MediaFormat) this.entries);
        drmSessionManager.onAudioInputFormatChanged((DrmSessionManager.DrmSession) this.database, (MediaFormat) this.entries, (DecoderReuseEvaluation) this.builder);
    }
}
