/*
 * On a key collision between two RecordingItems, keeps the second one, so later duplicates replace
 * earlier ones.
 */
package app.recording;

import java.util.function.BinaryOperator;

import app.recording.RecordingSync.RecordingItem;

public final class LastValueMerger implements BinaryOperator<RecordingItem> {
    @Override public RecordingItem apply(RecordingItem record, RecordingItem record1) {
        return record1;
    }
}
