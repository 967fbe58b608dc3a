/*
 * Groups several small callbacks in one class, and only fromBundle reads kind: 0 restores a
 * StreamRef and any other value a MediaTimeline.Segment. The other methods ignore kind. They
 * filter ID3 frame ids, look up a MIDI extractor constructor by reflection, test a Cursor for rows
 * and hand a Context to FirebaseCommonRegistrar. ReflectiveFactory uses new MidiFactory(0) to
 * rebuild lists of StreamRef.
 */
package app.bundle;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import transport.Encoding;
import extractor.ExtractorCatalog;
import extractor.MediaExtractor;
import metadata.Id3Reader;
import mpeg.Mp3Reader;
import persistence.EventStore;

import java.lang.reflect.Constructor;

/**
 * Bündelt mehrere kleine Callback-Implementierungen; {@code kind} wählt, welches Objekt
 * {@link #fromBundle} aus einem Bundle wiederherstellt.
 */
public final class MidiFactory implements Restorable.Creator, ExtractorCatalog.ExtensionLoader.ConstructorSupplier,
        Id3Reader.FramePredicate, EventStore.Mapper, LibraryVersionComponent.VersionExtractor {
  public final int kind;

  public MidiFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final Restorable fromBundle(Bundle bundle) {
    switch (kind) {
      case 0: {
        // Each index falls back to 0 when its key is absent, so an empty bundle gives StreamRef(0,
        // 0, 0).
        int cameraRate = bundle.getInt(StreamRef.KEY_PERIOD_INDEX, 0);
        int focal = bundle.getInt(StreamRef.KEY_GROUP_INDEX, 0);
        int colorOffset = bundle.getInt(StreamRef.KEY_STREAM_INDEX, 0);
        return new StreamRef(cameraRate, focal, colorOffset);
      }
      default: {
        int windowIndex = bundle.getInt(MediaTimeline.Segment.KEY_WINDOW_INDEX, 0);
        // Absent keys take defaults: this long constant for the duration, 0 for the position and
        // false for the placeholder flag.
        long durationUs = bundle.getLong(MediaTimeline.Segment.KEY_DURATION, -9223372036854775807L);
        long positionInWindowUs = bundle.getLong(MediaTimeline.Segment.KEY_POSITION_IN_WINDOW, 0L);
        boolean isPlaceholder = bundle.getBoolean(MediaTimeline.Segment.KEY_PLACEHOLDER, false);
        Bundle adStateBundle = bundle.getBundle(MediaTimeline.Segment.KEY_AD_STATE);
        // A missing nested bundle yields AdState.EMPTY, never null.
        AdState adState = adStateBundle != null ? (AdState) AdState.FACTORY.fromBundle(adStateBundle) : AdState.EMPTY;
        MediaTimeline.Segment segment = new MediaTimeline.Segment();
        segment.set(null, null, windowIndex, durationUs, positionInWindowUs, adState, isPlaceholder);
        return segment;
      }
    }
  }



  @Override
  public final boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
    MidiFactory id3Filter = Mp3Reader.ID3_FILTER;
    // Ids 67, 79, 77 pass when id3 is 77 or majorVersion is 2. Ids 77, 76, 76 pass when id3 is 84
    // or majorVersion is 2, and anything else fails. So (3, 67, 79, 77, 0) gives false, and the
    // same ids with majorVersion 2 give true.
    if (id0 != 67 || id1 != 79 || id2 != 77) {
      return (id0 == 77 && id1 == 76 && id2 == 76) && (id3 == 84 || majorVersion == 2);
    } else {
      if (id3 != 77) {
        return majorVersion == 2;
      }
      return true;
    }
  }

  @Override
    public final Constructor createMediaExtractor() throws ClassNotFoundException, NoSuchMethodException {
        int[] fileTypeOrder = ExtractorCatalog.FILE_TYPE_ORDER;
        // Throws ClassNotFoundException when the class is absent and NoSuchMethodException without
        // a public no-argument constructor; asSubclass throws ClassCastException for a
        // non-MediaExtractor.
        return Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                .asSubclass(MediaExtractor.class)
                .getConstructor();
    }

  @Override
  public final Object apply(Object obj) {
    Cursor rawQuery = (Cursor) obj;
  Encoding encoding = EventStore.DEFAULT_ENCODING;
    // Boxed to Boolean: true for one or more rows, false for an empty cursor.
    return rawQuery.getCount() > 0;
  }
  @Override
  public final String extract(Object obj) {
      return FirebaseCommonRegistrar.a((Context) obj);
  }
}
