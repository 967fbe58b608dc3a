/*
 * A plain holder whose public fields are never checked; TYPE_VAST, with value 0, is the only type
 * constant defined.
 */
package com.galmetix.media.tv.companionlibrary.model;

/**
 * One advertisement of a channel or program: its time span in epoch milliseconds, its type and
 * the URL to request it from.
 */
public class AdvertisementInfo {
    public static final int TYPE_VAST = 0;

    public long startTimeUtcMillis;
    public long stopTimeUtcMillis;
    public int type;
    public String requestUrl;
}
