/*
 * Combines several callbacks, and only fromBundle reads kind: 0 rebuilds a
 * MediaEntry.LocalSettings from its keys and nested bundles, and any other value rebuilds a
 * TrackSetList. createMediaExtractor returns a FLAC extractor constructor only when FlacLibrary
 * reports itself available, and null otherwise. apply lists the transport contexts that have
 * events, and extract and then pass their argument on to Firebase methods.
 */
package app.bundle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.common.collect.ImmutableList;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import transport.Encoding;
import extractor.ExtractorCatalog;
import extractor.MediaExtractor;
import persistence.EventStore;
import source.TrackSetList;
import util.BundleLists;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bündelt mehrere kleine Callback-Implementierungen; {@code kind} wählt, welches Objekt
 * {@link #fromBundle} aus einem Bundle wiederherstellt.
 */
public final class ReflectiveFactory implements Restorable.Creator, ExtractorCatalog.ExtensionLoader.ConstructorSupplier,
        EventStore.Mapper, LibraryVersionComponent.VersionExtractor, SuccessContinuation {
  public final int kind;

  public ReflectiveFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final Restorable fromBundle(Bundle bundle) {
    switch (kind) {
      case 0: {
        // Each nested settings bundle is optional: absent gives null, present is restored through
        // that type's FACTORY.
        android.os.Bundle clippingBundle = bundle.getBundle(MediaEntry.LocalSettings.KEY_DRM);
        MediaEntry.DrmSettings clippingConfiguration =
                clippingBundle == null
                        ? null
                        : (MediaEntry.DrmSettings) MediaEntry.DrmSettings.FACTORY.fromBundle(clippingBundle);
        android.os.Bundle drmConfigurationBundle = bundle.getBundle(MediaEntry.LocalSettings.KEY_ADS);
        MediaEntry.AdsSettings drmConfiguration =
                drmConfigurationBundle == null
                        ? null
                        : (MediaEntry.AdsSettings) MediaEntry.AdsSettings.FACTORY.fromBundle(drmConfigurationBundle);
        // The stream keys are restored with MidiFactory(0), so each element becomes a StreamRef; a
        // missing list gives an empty ImmutableList rather than null.
        ArrayList subtitleUrisBundle =
                bundle.getParcelableArrayList(MediaEntry.LocalSettings.KEY_STREAM_KEYS);
        ImmutableList subtitleConfigurations =
                subtitleUrisBundle == null
                        ? ImmutableList.of()
                        : BundleLists.fromBundleList(new MidiFactory(0), subtitleUrisBundle);
        // The subtitles follow the same rule, with SubtitleSettings.FACTORY restoring each
        // element.
        ArrayList trackBundles =
                bundle.getParcelableArrayList(MediaEntry.LocalSettings.KEY_SUBTITLES);
        ImmutableList mediaItemTracks =
                trackBundles == null
                        ? ImmutableList.of()
                        : BundleLists.fromBundleList(MediaEntry.SubtitleSettings.FACTORY, trackBundles);
        // A missing duration falls back to this long constant.
        long liveConfigurationBundle = bundle.getLong(MediaEntry.LocalSettings.KEY_DURATION, -9223372036854775807L);

        // Arguments in order are uri, mime type, DRM, ads, stream keys, cache key, subtitles, null
        // and duration. The eighth is null in every restored object. The uri, mime type and cache
        // key stay null when their keys are absent.
        return new MediaEntry.LocalSettings(
                (Uri) bundle.getParcelable(MediaEntry.LocalSettings.KEY_URI),
                bundle.getString(MediaEntry.LocalSettings.KEY_MIME_TYPE),
                clippingConfiguration,
                drmConfiguration,
                subtitleConfigurations,
                bundle.getString(MediaEntry.LocalSettings.KEY_CACHE_KEY),
                mediaItemTracks,
                null,
                liveConfigurationBundle);
      }
      default: {
        // No group list gives an empty TrackSetList. Otherwise each bundle becomes a TrackSet, and
        // toArray with a zero-length array allocates an array of the right size.
        ArrayList trackGroupBundles = bundle.getParcelableArrayList(TrackSetList.KEY_GROUPS);
        return trackGroupBundles == null
                ? new TrackSetList()
                : new TrackSetList((TrackSet[]) BundleLists.fromBundleList(TrackSet.FACTORY, trackGroupBundles)
                        .toArray(new TrackSet[0]));
      }
    }
  }



  @Override
  public final java.lang.reflect.Constructor createMediaExtractor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    int[] fileTypeOrder = ExtractorCatalog.FILE_TYPE_ORDER;
    Constructor cls = null;
    // isAvailable is static, so invoke takes null; Boolean.TRUE.equals treats a null or
    // non-Boolean result as unavailable.
    if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null))) {
      cls = Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(MediaExtractor.class).getConstructor(new Class[]{int.class});
    }
    // Null when the library is unavailable, so callers must check before using the constructor.
    return cls;
  }
  @Override
  public final Object apply(Object obj) {
    SQLiteDatabase database = (SQLiteDatabase) obj;
  Encoding encoding = EventStore.DEFAULT_ENCODING;
    // The join keeps only contexts referenced by at least one event, and distinct removes repeats
    // when a context has many events. The query has no placeholders, hence the empty argument
    // array.
    return (List) EventStore.withCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), new RowMappers(5));
  }

  @Override
  public final String extract(Object obj) {
      return com.google.firebase.FirebaseCommonRegistrar.d((Context) obj);
  }
  @Override
  public final com.google.android.gms.tasks.Task then(Object obj) {
    // The argument must be a FetchResponse, or the cast throws ClassCastException.
    return com.google.firebase.remoteconfig.FirebaseRemoteConfig.c((ConfigFetchHandler.FetchResponse) obj);
  }
}
