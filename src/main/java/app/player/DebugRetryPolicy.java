package app.player;

import java.io.IOException;

import app.bundle.j0_2;

import r1.t_2;

public final class DebugRetryPolicy
extends i2.h_2 {
    public DebugRetryPolicy(boolean enabled) {
    }

    @Override
    public long b(i2.i_2.c_2 loadErrorInfo) {
        boolean verbose = PlaybackController.verbose;
        IOException exception = loadErrorInfo.a;
        int errorCount = loadErrorInfo.b;
        if (exception instanceof t_2) {
            // -9223372036854775807 (Long.MIN_VALUE + 1) is returned instead of a delay for every
            // case that stops here.
            return -9223372036854775807L;
        }
        if (exception instanceof i2.j_2.g_2) {
            return -9223372036854775807L;
        }
        if (exception instanceof j0_2) {
            return -9223372036854775807L;
        }
        if (exception instanceof r1.r_2) {
            exception = (r1.r_2)exception;
            if (verbose) {
                exception.getMessage();
            }
            // A timeout message still gets a delay at error counts 1 and 2 and stops at 3. Other
            // r1.r_2 errors stop from count 1.
            if (exception.getMessage().equals("java.net.SocketTimeoutException: timeout")) {
                if (errorCount >= 3) {
                    return -9223372036854775807L;
                }
            } else if (errorCount >= 1) {
                return -9223372036854775807L;
            }
        }
        // The delay is 5000 per error count, capped at 10000. For example, count 1 gives 5000, and
        // count 2 or more gives 10000.
        return Math.min(errorCount * 5000, 10000);
    }

    @Override
    public int c(int dataType) {
        // Data type 7 allows 6, and every other type allows 3.
        if (dataType == 7) {
            return 6;
        }
        return 3;
    }
}
