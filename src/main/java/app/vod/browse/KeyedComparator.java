/*
 * Orders objects by a key chosen through the integer kind fixed at construction. Kind 0 compares
 * VodStreamsPojo by getAdded(), kind 1 compares RecordedProgram by start time and then id, and any
 * other kind compares File names. The casts are unchecked, so passing objects that do not match
 * the kind throws ClassCastException.
 */
package app.vod.browse;

import com.solrorio.tuner.model.pojo.VodStreamsPojo;
import com.solrorio.tv.data.BaseProgram;

import java.io.File;
import java.util.Comparator;

import app.recording.data.RecordedProgram;

public final class KeyedComparator implements Comparator {
    public final int kind;

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return ((VodStreamsPojo) obj).getAdded().compareTo(((VodStreamsPojo) obj2).getAdded());
            default:
                // Files, ordered by name.
                return ((File) obj).getName().compareTo(((File) obj2).getName());
            case 1:
                BaseProgram recordedProgram = (RecordedProgram) obj;
                BaseProgram recordedProgram2 = (RecordedProgram) obj2;
                String[] columns = RecordedProgram.PROJECTION_COLUMNS;
                int compare = Long.compare(recordedProgram.getStartTimeUtcMillis(), recordedProgram2.getStartTimeUtcMillis());
                // Equal start times fall back to the id, so recordings starting together still get
                // a fixed order; for example, both start at 1000 with ids 5 and 7, giving a
                // negative result.
                return compare == 0 ? Long.compare(recordedProgram.getId(), recordedProgram2.getId()) : compare;
        }
    }

    public KeyedComparator(int kind) {
        this.kind = kind;
    }
}
