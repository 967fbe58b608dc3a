/*
 * A Parcelable carrying only a name; writeToParcel writes that one string and CREATOR reads it
 * back in the same order.
 */
package com.galmetix.media.tv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Named channel that a TV input session hands to its client when it is created, so that the client
 * can route input events to the session's overlay. Only the name crosses the binder.
 */
public final class InputChannel implements Parcelable {
    public final String name;

    public InputChannel(String name) {
        this.name = name;
    }

    public static final Creator<InputChannel> CREATOR = new Creator<InputChannel>() {
        @Override
        public InputChannel createFromParcel(Parcel in) {
            // Reads the single string writeToParcel wrote; a null name round-trips as null.
            return new InputChannel(in.readString());
        }

        @Override
        public InputChannel[] newArray(int size) {
            return new InputChannel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
