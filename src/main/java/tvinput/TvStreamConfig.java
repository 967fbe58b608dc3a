/*
 * Carries a stream id and the maximum width and height of a hardware input across processes.
 * writeToParcel writes the three ints in declaration order, and CREATOR reads them back in the
 * same order.
 */
package tvinput;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stream configuration of a hardware input (stream id and its maximum size).
 */
public final class TvStreamConfig implements Parcelable {
    public final int streamId;
    public final int maxWidth;
    public final int maxHeight;

    public TvStreamConfig(int streamId, int maxWidth, int maxHeight) {
        this.streamId = streamId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static final Creator<TvStreamConfig> CREATOR = new Creator<TvStreamConfig>() {
        @Override
        public TvStreamConfig createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads map to streamId, maxWidth and
            // maxHeight in turn; both sides must change together.
            return new TvStreamConfig(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public TvStreamConfig[] newArray(int size) {
            return new TvStreamConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(streamId);
        dest.writeInt(maxWidth);
        dest.writeInt(maxHeight);
    }
}
