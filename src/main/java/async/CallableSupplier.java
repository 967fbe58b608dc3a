/*
 * Adapts a Callable into the Supplier that CompletableFuture.supplyAsync needs, waiting 10 ms
 * before each call and wrapping any exception in CompletionException.
 */
package async;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public final class CallableSupplier
        implements Supplier {
    public final Callable callable;

    public CallableSupplier(Callable paramCallable)
    {
        callable = paramCallable;
    }

    @Override
    public Object get() {
        Callable task = callable;
        try {
            Thread.sleep(10L);
            return task.call();
        } catch (Exception e) {
            // This also catches InterruptedException from the sleep, so an interrupt fails the
            // task.
            throw new CompletionException(e);
        }
    }
}
