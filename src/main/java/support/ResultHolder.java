/*
 * Bridges one suspending SDK call to blocking Java code with a one-shot latch. resumeWith records
 * the failure or the result, unwrapping a Response to its content, and releases the latch;
 * getResult waits up to 120 seconds, then throws the failure or returns the value. A holder serves
 * a single call, because the latch never resets.
 */
package support;

import org.jellyfin.sdk.api.client.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Lets Java code call a suspending Jellyfin SDK function and block for its answer: pass the holder
 * as the function's continuation, then call {@link #get()} or {@link #getResult()}, which wait for
 * the call to resume the holder and return the response content (a failure is thrown as an
 * unchecked exception).
 */
public final class ResultHolder<T> implements Continuation<Object> {
    private static final long TIMEOUT_SECONDS = 120;

    /**
     * Counted down once by resumeWith. A later resume only overwrites the fields and cannot block
     * getResult again.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Object value;
    private volatile Throwable error;

    @Override
    public CoroutineContext getContext() {
        // Carries no dispatcher, so the suspending call resumes the holder on whichever thread
        // finishes it.
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object result) {
        // A failed Kotlin Result arrives as a Result.Failure instance; anything else is the
        // success value itself.
        if (result instanceof Result.Failure) {
            error = ((Result.Failure) result).exception;
        } else {
            value = result instanceof Response ? ((Response<?>) result).getContent() : result;
        }
        done.countDown();
    }

    @SuppressWarnings("unchecked")
    public T getResult() {
        try {
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // For example, a server that has not answered after 120 s makes the caller fail
                // here instead of waiting forever.
                throw new IllegalStateException("No answer from the server in " + TIMEOUT_SECONDS + " s");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by await before the interruption is wrapped.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (error != null) {
            // Checked exceptions are wrapped, so callers never need a throws clause.
            throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
        }
        return (T) value;
    }

    public T get() {
        return getResult();
    }
}
