/*
 * Runs a Callable on the common fork-join pool and lets callers either read the future or block
 * through await. runAsync wires CallableSupplier into CompletableFuture.supplyAsync and
 * CompletionHandler into whenComplete. CompletionHandler fills result, error and success, then
 * calls the success or error handler and finally the listener. await swaps in a SyncListener,
 * which copies the outcome into atomic references and releases a latch.
 */
package async;

import app.bundle.AesEaxKeyParser;
import app.bundle.BundleFactory;
import app.bundle.ResultDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class AsyncTask2<T> {

    /**
     * Null until runAsync assigns it.
     */
    public CompletableFuture<T> future;
    public Listener<T> listener = new ResultDecoder(6);
    public ErrorHandler errorHandler = new BundleFactory(6);
    public SuccessHandler<T> successHandler = new AesEaxKeyParser(4);
    public T result;
    public Exception error;
    public boolean success = false;

    public interface Listener<T> {
        void onComplete(AsyncTask2<T> task);
    }

    public interface SuccessHandler<T> {
        void onSuccess(T result);
    }

    public interface ErrorHandler {
        void onError(Exception e);
    }

    // Blocks until the task reports completion or 60 seconds pass.
    public static Object await(AsyncTask2 task) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Object> resultRef = new AtomicReference<>();
        AtomicReference<Exception> errorRef = new AtomicReference<>();

        task.listener = new SyncListener(resultRef, errorRef, latch);
        // If the future already finished, CompletionHandler has already called the old listener,
        // so the new one is called directly to release the latch.
        if (task.future != null && task.future.isDone()) {
            task.listener.onComplete(task);
        }

        boolean completed = latch.await(60, TimeUnit.SECONDS);

        // The error is checked before the timeout, so a failure reported within the wait throws
        // the stored exception. A timeout with no error throws "Operation timeout", and a
        // successful null result returns null.
        if (errorRef.get() != null) {
            throw errorRef.get();
        } else if (!completed) {
            throw new Exception("Operation timeout");
        }
        
        return resultRef.get();
    }

    public static <T> AsyncTask2<T> runAsync(Callable<T> callable) {
        AsyncTask2<T> task = new AsyncTask2<>();

        task.future = CompletableFuture.supplyAsync(new CallableSupplier(callable))
                .whenComplete(new CompletionHandler(task));

        return task;
    }

    /**
     * Throws TimeoutException after the given seconds; failures come wrapped in
     * ExecutionException.
     */
    public final T getWithTimeout(int timeoutSeconds) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeoutSeconds, TimeUnit.SECONDS);
    }
}
