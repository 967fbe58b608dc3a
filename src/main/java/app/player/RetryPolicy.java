/*
 * Gives a media3 loader a retry delay for each load error and a minimum retry count for each data
 * type. Cleartext-blocked, unexpected-loader and parser errors are not retried. HTTP data source
 * errors are retried only for the socket timeout message, and other errors wait 5 s per error
 * count, up to 10 s.
 */
package app.player;

import java.io.IOException;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

public final class RetryPolicy
extends DefaultLoadErrorHandlingPolicy {
    public RetryPolicy(boolean enabled) {
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        int errorCount = loadErrorInfo.errorCount;
        // C.TIME_UNSET (Long.MIN_VALUE + 1) as the delay means the error is not retried.
        if (exception instanceof HttpDataSource.CleartextNotPermittedException) {
            return -9223372036854775807L;
        }
        if (exception instanceof Loader.UnexpectedLoaderException) {
            return -9223372036854775807L;
        }
        if (exception instanceof ParserException) {
            return -9223372036854775807L;
        }
        if (exception instanceof HttpDataSource.HttpDataSourceException) {
            exception = (HttpDataSource.HttpDataSourceException)exception;
            exception.getMessage();
            // Timeouts keep getting delays until error count 3. Any other HTTP data source error stops at
            // count 1.
            if ("java.net.SocketTimeoutException: timeout".equals(exception.getMessage())) {
                if (errorCount >= 3) {
                    return -9223372036854775807L;
                }
            } else if (errorCount >= 1) {
                return -9223372036854775807L;
            }
        }
        // Example: a timeout at count 2 reaches here and waits min(10000, 10000) = 10000 ms.
        return Math.min(errorCount * 5000, 10000);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // The data type code itself is used as the minimum retry count.
        return dataType;
    }
}
