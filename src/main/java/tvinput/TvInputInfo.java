/*
 * Holds an input's id, component, recording flag and tuner count. Instances come only from the
 * nested Builder or from a parcel, because the constructor is private. Builder derives the id from
 * the component, and the parcel form carries the component as a flattened string. equals and
 * hashCode look at the id alone, so two infos with the same id stand in for each other in sets and
 * maps.
 */
package tvinput;

import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes one TV input of the in-app TV framework: its id (the flattened service component),
 * the service component, whether it can record and how many tuners it has. Sent through the
 * framework's binders as a Parcelable.
 */
public final class TvInputInfo implements Parcelable {
    public final String inputId;
    public final ComponentName component;
    public final boolean recordingEnabled;
    public final int maxRecordings;

    private TvInputInfo(String inputId, ComponentName component, boolean recordingEnabled, int maxRecordings) {
        this.inputId = inputId;
        this.component = component;
        this.recordingEnabled = recordingEnabled;
        this.maxRecordings = maxRecordings;
    }

    public String getId() {
        return inputId;
    }

    public boolean canRecord() {
        return recordingEnabled;
    }

    public int getTunerCount() {
        // Reads maxRecordings, which Builder fills from tunerCount, so both names refer to one
        // value.
        return maxRecordings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inputId);
        // A null component is sent as a null string, and CREATOR turns it back into null instead
        // of unflattening it.
        dest.writeString(component == null ? null : component.flattenToString());
        // The boolean travels as an int, 1 for true, and CREATOR reads any nonzero int back as
        // true.
        dest.writeInt(recordingEnabled ? 1 : 0);
        dest.writeInt(maxRecordings);
    }

    public static final Creator<TvInputInfo> CREATOR = new Creator<TvInputInfo>() {
        @Override
        public TvInputInfo createFromParcel(Parcel in) {
            String id = in.readString();
            String flat = in.readString();
            ComponentName cn = flat == null ? null : ComponentName.unflattenFromString(flat);
            boolean canRecord = in.readInt() != 0;
            int tunerCount = in.readInt();
            return new TvInputInfo(id, cn, canRecord, tunerCount);
        }

        @Override
        public TvInputInfo[] newArray(int size) {
            return new TvInputInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two infos for the same input with different tuner counts are
        // equal.
        return o instanceof TvInputInfo && inputId != null && inputId.equals(((TvInputInfo) o).inputId);
    }

    @Override
    public int hashCode() {
        return inputId == null ? 0 : inputId.hashCode();
    }

    @Override
    public String toString() {
        return "TvInputInfo{id=" + inputId + ", canRecord=" + recordingEnabled + ", tunerCount=" + maxRecordings + "}";
    }

    /** Builds the info of the input served by the given service component. */
    public static final class Builder {
        private final ComponentName component;
        /** Whether the input can record; false when left null. */
        public Boolean canRecord;
        /** Number of tuners; 0 when left null. */
        public Integer tunerCount;

        public Builder(Context context, ComponentName component) {
            // Rejecting null here guarantees that build can dereference component.
            if (component == null) {
                throw new IllegalArgumentException("component name cannot be null.");
            }
            this.component = component;
        }

        public Builder setCanRecord(boolean canRecord) {
            this.canRecord = canRecord;
            return this;
        }

        public Builder setTunerCount(int tunerCount) {
            this.tunerCount = tunerCount;
            return this;
        }

        public TvInputInfo build() {
            // The id uses flattenToShortString, while writeToParcel sends flattenToString. A
            // parceled component can therefore be spelled differently from the id, for example
            // with the full class name where the id abbreviates it with a leading dot.
            return new TvInputInfo(component.flattenToShortString(), component,
                    canRecord != null && canRecord, tunerCount == null ? 0 : tunerCount);
        }
    }
}
