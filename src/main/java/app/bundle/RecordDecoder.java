/*
 * Acts as several callbacks depending on the int fixed at construction. fromBundle rebuilds an ads
 * configuration for type 0 or a subtitle cue otherwise. apply reads transport contexts from a
 * cursor for type 5 and otherwise passes a crash report to a static helper. accept, evaluate and
 * processRegistrar ignore type: they report removed keys to a listener, return false and return a
 * registrar's components unchanged.
 */
package app.bundle;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.util.Base64;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender;

import java.util.ArrayList;
import java.util.List;

import drm.DrmEvents;
import metadata.FrameDecoder;
import persistence.EventStore;
import priority.PriorityMapping;
import runtime.TransportContext;
import runtime.TransportContextImpl;
import text.Cue;
import transport.Encoding;
import transport.Transformer;
import util.Consumer;

/** Implementations of several single-method interfaces; {@link #type} selects the behaviour. */
public final class RecordDecoder implements

    TunerStore.Creator, Consumer, FrameDecoder.FramePredicate,
    EventStore.RowHandler, ComponentRegistrarProcessor, Transformer {

  /**
   * Both switches read this one value, so type 0 builds an ads configuration in fromBundle but
   * takes the crash report branch in apply.
   */
  public final int type;

  public RecordDecoder(int type) {
    this.type = type;
  }

  @Override
  public TunerStore fromBundle(Bundle bundle) {
    switch (type) {
      case 0: {
        // getParcelable returns null when the key is absent, and that null is passed to the
        // builder unchanged.
        Uri adTagUri = (Uri) bundle.getParcelable(MediaItem.AdsConfiguration.FIELD_AD_TAG_URI);
        MediaItem.AdsConfiguration.Builder builder = new MediaItem.AdsConfiguration.Builder(adTagUri);
        return new MediaItem.AdsConfiguration(builder);
      }
      default: {
        String textKey = Cue.FIELD_TEXT;
        Cue.Builder builder = new Cue.Builder();
        // Every optional field is copied only when present, so absent keys leave the builder's own
        // defaults in place.
        CharSequence text = bundle.getCharSequence(Cue.FIELD_TEXT);
        if (text != null) {
          builder.text = text;
        }
        Layout.Alignment textAlignment = (Layout.Alignment) bundle.getSerializable(Cue.FIELD_TEXT_ALIGNMENT);
        if (textAlignment != null) {
          builder.textAlignment = textAlignment;
        }
        Layout.Alignment multiRowAlignment =
            (Layout.Alignment) bundle.getSerializable(Cue.FIELD_MULTI_ROW_ALIGNMENT);
        if (multiRowAlignment != null) {
          builder.multiRowAlignment = multiRowAlignment;
        }
        Bitmap bitmap = (Bitmap) bundle.getParcelable(Cue.FIELD_BITMAP);
        if (bitmap != null) {
          builder.bitmap = bitmap;
        }
        String lineKey = Cue.FIELD_LINE;
        // Line and line type are applied only as a pair: a bundle with a line value but no line
        // type keeps the builder's default line.
        if (bundle.containsKey(lineKey)) {
          String lineTypeKey = Cue.FIELD_LINE_TYPE;
          if (bundle.containsKey(lineTypeKey)) {
            float line = bundle.getFloat(lineKey);
            int lineType = bundle.getInt(lineTypeKey);
            builder.line = line;
            builder.lineType = lineType;
          }
        }
        String lineAnchorKey = Cue.FIELD_LINE_ANCHOR;
        if (bundle.containsKey(lineAnchorKey)) {
          builder.lineAnchor = bundle.getInt(lineAnchorKey);
        }
        String positionKey = Cue.FIELD_POSITION;
        if (bundle.containsKey(positionKey)) {
          builder.position = bundle.getFloat(positionKey);
        }
        String positionAnchorKey = Cue.FIELD_POSITION_ANCHOR;
        if (bundle.containsKey(positionAnchorKey)) {
          builder.positionAnchor = bundle.getInt(positionAnchorKey);
        }
        String textSizeKey = Cue.FIELD_TEXT_SIZE;
        // Text size follows the same pairing rule as line, needing both the size and its type.
        if (bundle.containsKey(textSizeKey)) {
          String textSizeTypeKey = Cue.FIELD_TEXT_SIZE_TYPE;
          if (bundle.containsKey(textSizeTypeKey)) {
            float textSize = bundle.getFloat(textSizeKey);
            int textSizeType = bundle.getInt(textSizeTypeKey);
            builder.textSize = textSize;
            builder.textSizeType = textSizeType;
          }
        }
        String sizeKey = Cue.FIELD_SIZE;
        if (bundle.containsKey(sizeKey)) {
          builder.size = bundle.getFloat(sizeKey);
        }
        String bitmapHeightKey = Cue.FIELD_BITMAP_HEIGHT;
        if (bundle.containsKey(bitmapHeightKey)) {
          builder.bitmapHeight = bundle.getFloat(bitmapHeightKey);
        }
        String windowColorKey = Cue.FIELD_WINDOW_COLOR;
        if (bundle.containsKey(windowColorKey)) {
          // Reading a color marks it set, but the explicit flag checked next can clear that.
          builder.windowColor = bundle.getInt(windowColorKey);
          builder.windowColorSet = true;
        }
        // A missing or false flag forces windowColorSet to false even when a color was read, so
        // color 0xFF000000 without the flag is stored but reported as unset.
        if (!bundle.getBoolean(Cue.FIELD_WINDOW_COLOR_SET, false)) {
          builder.windowColorSet = false;
        }
        String verticalTypeKey = Cue.FIELD_VERTICAL_TYPE;
        if (bundle.containsKey(verticalTypeKey)) {
          builder.verticalType = bundle.getInt(verticalTypeKey);
        }
        String shearDegreesKey = Cue.FIELD_SHEAR_DEGREES;
        if (bundle.containsKey(shearDegreesKey)) {
          builder.shearDegrees = bundle.getFloat(shearDegreesKey);
        }
        return builder.build();
      }
    }
  }

  /**
   * Any argument that is not a DrmEvents.Listener fails with ClassCastException.
   */
  @Override
  public void accept(Object object) {
    ((DrmEvents.Listener) object).onKeysRemoved();
  }

  @Override
  public boolean evaluate(int version, int id0, int id1, int id2, int id3) {
    // Rejects every frame whatever the version and ids.
    return false;
  }

  @Override
  public List processRegistrar(ComponentRegistrar registrar) {
    // Returns the registrar's component list without filtering or wrapping it.
    return registrar.getComponents();
  }

  @Override
  public Object apply(Object object) {
    switch (type) {
      case 5: {
        Cursor cursor = (Cursor) object;
        Encoding encoding = EventStore.encoding;
        ArrayList events = new ArrayList<>();
        // Walks every row after the cursor's current position; an empty result gives an empty
        // list.
        while (cursor.moveToNext()) {
          TransportContextImpl.Builder builder = TransportContext.builder();
          // Columns are read by index: 1 is the backend name, 2 the priority and 3 the extras, and
          // column 0 is never read, so the query must keep this order.
          builder.setBackendName(cursor.getString(1));
          // The stored int goes through PriorityMapping.valueOf to become a priority.
          builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));

          String extras = cursor.getString(3);
          // Extras are held as Base64 text and decoded with flag 0; a null column leaves extras
          // null rather than empty.
          builder.extras = extras == null ? null : Base64.decode(extras, 0);
          events.add(builder.build());
        }
        return events;
      }
      default:
        // Every type other than 5 lands here and the argument must be a CrashlyticsReport.
        return DataTransportCrashlyticsReportSender.a((CrashlyticsReport) object);
    }
  }
}
