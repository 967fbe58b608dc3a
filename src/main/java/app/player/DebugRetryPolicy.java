/*
 * Tells a media3 loader whether and when to retry a failed load, and how many retries each data
 * type gets. Cleartext-blocked, unexpected-loader and parser errors are never retried. HTTP data
 * source errors are retried only while their message is the socket timeout text. Every other error
 * waits longer as its error count grows. Each call reads the shared PlaybackController.verbose
 * flag.
 */
package app.player;

import java.io.IOException;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

public final class DebugRetryPolicy
extends DefaultLoadErrorHandlingPolicy {
    public DebugRetryPolicy(boolean enabled) {
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        boolean verbose = PlaybackController.verbose;
        IOException exception = loadErrorInfo.exception;
        int errorCount = loadErrorInfo.errorCount;
        // A delay of C.TIME_UNSET (Long.MIN_VALUE + 1) tells the loader not to retry this error.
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
            if (verbose) {
                exception.getMessage();
            }
            // A timeout message still gets a delay at error counts 1 and 2 and stops at 3. Other
            // HTTP data source errors stop from count 1.
            if ("java.net.SocketTimeoutException: timeout".equals(exception.getMessage())) {
                if (errorCount >= 3) {
                    return -9223372036854775807L;
                }
            } else if (errorCount >= 1) {
                return -9223372036854775807L;
            }
        }
        // The delay is 5 s per error, capped at 10 s: count 1 waits 5000 ms, and count 2 or more
        // waits 10000 ms.
        return Math.min(errorCount * 5000, 10000);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // Data type 7 gets six retries; every other type gets three.
        if (dataType == 7) {
            return 6;
        }
        return 3;
    }
}
