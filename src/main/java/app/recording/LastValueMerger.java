package app.recording;

import java.util.function.BinaryOperator;

import app.recording.RecordingStore.ProgramRecord;

/**
 * Merge rule for duplicate keys: the later record replaces the earlier one.
 */
public final class LastValueMerger implements BinaryOperator<ProgramRecord> {
    @Override public ProgramRecord apply(ProgramRecord record, ProgramRecord record1) {
        return record1;
    }
}
