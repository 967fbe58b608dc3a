package app.player;

import java.io.IOException;

import app.bundle.j0_2;

import r1.t_2;

public final class RetryPolicy
extends i2.h_2 {
    public RetryPolicy(boolean enabled) {
    }

    @Override
    public long b(i2.i_2.c_2 loadErrorInfo) {
        IOException exception = loadErrorInfo.a;
        int errorCount = loadErrorInfo.b;
        if (exception instanceof t_2) {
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
            exception.getMessage();
            // Timeouts keep getting delays until error count 3. Any other r1.r_2 message stops at
            // count 1.
            if (exception.getMessage().equals("java.net.SocketTimeoutException: timeout")) {
                if (errorCount >= 3) {
                    return -9223372036854775807L;
                }
            } else if (errorCount >= 1) {
                return -9223372036854775807L;
            }
        }
        // Count 1 gives 5000, and count 2 or more gives 10000.
        return Math.min(errorCount * 5000, 10000);
    }

    @Override
    public int c(int dataType) {
        // Unlike DebugRetryPolicy, the data type itself is returned unchanged.
        return dataType;
    }
}
