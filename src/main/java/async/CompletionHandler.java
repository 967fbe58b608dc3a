/*
 * Records a finished future's outcome on its AsyncTask2 and then notifies the task's handlers; the
 * fields are set before any handler runs, so every handler sees the final state.
 */
package async;

import java.util.function.BiConsumer;

public final class CompletionHandler
        implements BiConsumer {
    public final AsyncTask2 owner;

    public CompletionHandler(AsyncTask2 paramAsyncTask2) {
        owner = paramAsyncTask2;
    }

    @Override
    public void accept(Object paramObject1, Object paramObject2) {
        Throwable exception = (Throwable) paramObject2;
        AsyncTask2 task = owner;
        if (exception == null) {
            task.result = paramObject1;
            task.success = true;
            task.successHandler.onSuccess(paramObject1);
        } else {
            // The throwable is usually a CompletionException around the Callable's failure, since
            // CallableSupplier wraps it.
            Exception error = task.error = (Exception) exception;
            task.success = false;
            task.errorHandler.onError(error);
        }
        // Runs on both paths, after the success or error handler.
        task.listener.onComplete(task);
    }
}
