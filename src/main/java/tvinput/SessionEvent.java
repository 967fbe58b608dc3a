/*
 * Immutable value of a device id, a type code and a name that crosses processes as a Parcelable.
 * writeToParcel and CREATOR must keep the same field order.
 */
package tvinput;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hardware (tuner or HDMI) device that appeared or went away, as passed to a TV input service
 * with ITvInputService codes 5 and 6.
 */
public final class SessionEvent implements Parcelable {
    public final int deviceId;
    public final int type;
    public final String name;

    public SessionEvent(int deviceId, int type, String name) {
        this.deviceId = deviceId;
        this.type = type;
        this.name = name;
    }

    public static final Creator<SessionEvent> CREATOR = new Creator<SessionEvent>() {
        @Override
        public SessionEvent createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads come back as deviceId, type,
            // name, the order writeToParcel used. Reordering either side would silently swap the
            // two ints.
            return new SessionEvent(in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public SessionEvent[] newArray(int size) {
            return new SessionEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceId);
        dest.writeInt(type);
        dest.writeString(name);
    }
}
