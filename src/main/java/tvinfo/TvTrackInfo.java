/*
 * Carries one track's description across processes as a Parcelable. writeToParcel writes every
 * field in declaration order and CREATOR reads them back in the same order through the
 * constructor. All fields are final, so an instance never changes after it is built.
 */
package tvinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio (0), video (1) or subtitle (2) track of a TV input session, as published to clients
 * by onTracksChanged.
 */
public final class TvTrackInfo implements Parcelable {
    /**
     * The track kind; MultiAudioFragment asks for type 0.
     */
    public final int type;
    /**
     * Compared with the TV view's selected id and used as the row key and fallback label by the
     * side panel.
     */
    public final String id;
    /**
     * A language code; when it is null or empty, TrackItem shows the id instead.
     */
    public final String language;
    public final int channelCount;
    public final int sampleRate;
    public final int videoWidth;
    public final int videoHeight;
    public final float videoPixelAspectRatio;

    public TvTrackInfo(int type, String id, String language, int channelCount, int sampleRate,
            int videoWidth, int videoHeight, float videoPixelAspectRatio) {
        this.type = type;
        this.id = id;
        this.language = language;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoPixelAspectRatio = videoPixelAspectRatio;
    }

    public static final Creator<TvTrackInfo> CREATOR = new Creator<TvTrackInfo>() {
        @Override
        public TvTrackInfo createFromParcel(Parcel in) {
            // The read order must match writeToParcel exactly: type, id, language, channel count,
            // sample rate, width, height, aspect ratio. Swapping two reads of the same kind would
            // silently move values between fields.
            return new TvTrackInfo(in.readInt(), in.readString(), in.readString(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readFloat());
        }

        @Override
        public TvTrackInfo[] newArray(int size) {
            return new TvTrackInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(language);
        dest.writeInt(channelCount);
        dest.writeInt(sampleRate);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeFloat(videoPixelAspectRatio);
    }
}
