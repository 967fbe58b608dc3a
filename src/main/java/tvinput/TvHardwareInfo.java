/*
 * Pairs a Uri with an ApplicationInfo and sends both across processes, delegating each half to the
 * platform's own Parcelable code. The uri is written first and then the appInfo, and CREATOR reads
 * them back in that order.
 */
package tvinput;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content rating system published by an installed package: the uri names the package (authority)
 * and the XML resource id (last segment) that defines it; appInfo is the owning application.
 */
public final class TvHardwareInfo implements Parcelable {
    public final Uri uri;
    public final ApplicationInfo appInfo;

    public TvHardwareInfo(Uri uri, ApplicationInfo appInfo) {
        this.uri = uri;
        this.appInfo = appInfo;
    }

    public static final Creator<TvHardwareInfo> CREATOR = new Creator<TvHardwareInfo>() {
        @Override
        public TvHardwareInfo createFromParcel(Parcel in) {
            // Uri.CREATOR consumes exactly what uri.writeToParcel wrote, which leaves the parcel
            // positioned at the ApplicationInfo.
            Uri uri = Uri.CREATOR.createFromParcel(in);
            ApplicationInfo appInfo = ApplicationInfo.CREATOR.createFromParcel(in);
            return new TvHardwareInfo(uri, appInfo);
        }

        @Override
        public TvHardwareInfo[] newArray(int size) {
            return new TvHardwareInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Neither field is checked, so writing an instance with a null uri or appInfo throws
        // NullPointerException.
        uri.writeToParcel(dest, flags);
        appInfo.writeToParcel(dest, flags);
    }
}
