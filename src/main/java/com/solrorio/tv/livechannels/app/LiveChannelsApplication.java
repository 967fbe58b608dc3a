/*
 * Holds one static application Context in appContext; the private constructor keeps the class from
 * being instantiated.
 */
package com.solrorio.tv.livechannels.app;

import android.content.Context;

/** The Live TV part of the application: its context, set when the Live TV screen starts. */
public final class LiveChannelsApplication {
    public static Context appContext;

    private LiveChannelsApplication() {
    }
}
