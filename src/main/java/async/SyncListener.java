/*
 * Bridges AsyncTask2's completion callback to a blocking caller: it copies the result or the error
 * into the reference shared with await, then counts down the latch that await waits on. The latch
 * starts at one, so a single completion releases it.
 */
package async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class SyncListener implements AsyncTask2.Listener {
    public final AtomicReference resultRef;
    public final AtomicReference errorRef;
    public final CountDownLatch latch;

    public SyncListener(AtomicReference resultRef, AtomicReference errorRef, CountDownLatch latch) {
        this.resultRef = resultRef;
        this.errorRef = errorRef;
        this.latch = latch;
    }

    @Override
    public void onComplete(AsyncTask2 paramAsyncTask2) {
        Object value;
        AtomicReference target;
        if (paramAsyncTask2.success) {
            value = paramAsyncTask2.result;
            target = resultRef;
        } else {
            value = paramAsyncTask2.error;
            target = errorRef;
        }
        // The value is stored before countDown, so await sees it once the latch opens.
        target.set(value);
        latch.countDown();
    }
}
