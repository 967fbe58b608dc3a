/*
 * Holds a process-wide MediaStorageMonitor in a public static field that callers read and assign
 * directly, and a generic null guard that passes a non-null value straight back.
 */
package com.google.crypto.tink.shaded.protobuf;

import app.recording.MediaStorageMonitor;

/**
 * Project helper parked in this package: the process-wide media storage monitor shared by the
 * recording sessions (monitor, made on first use), and a null check for required arguments.
 */
public final class StorageMonitorHolder {

    /**
     * Public and not final, so any caller may replace it; as a static field it holds null until
     * something assigns it.
     */
    public static MediaStorageMonitor monitor;

    public StorageMonitorHolder() {
    }

    /** Throws a NullPointerException when the argument is null; returns it otherwise. */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException("Argument must not be null");
        }
        // Returning the value lets a caller check and assign in one expression, as in x =
        // checkNotNull(y).
        return value;
    }
}
