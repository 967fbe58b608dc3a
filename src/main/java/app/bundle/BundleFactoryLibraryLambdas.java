// First-commit text of BundleFactory as R8 had merged it: the project callbacks, which BundleFactory
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.bundle;

import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;

import aead.ChaChaKey;
import aead.ChaChaParams;
import aead.ChaChaSerializer;
import analytics.AnalyticsCallback;
import async.Outcome;
import bytes.ImmutableBytes;
import com.galmetix.media.tv.companionlibrary.model.CipherKey;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import hooks.Action;
import keys.AeadKey;
import primitives.AeadPrimitive;
import proto.ChaChaKeyProto;
import proto.OutputPrefix;
import secrets.SecretHolder;
import serialization.KeyParsers;
import serialization.ParserEntry;
import serialization.PrimitiveFactories;
import serialization.ProtoForm;
import serialization.SerializedForm;
import sessions.SessionEvents;
import util.ListenerList;
import util.Receiver;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Bündelt mehrere kleine Callback-Implementierungen; {@code kind} wählt, welches Objekt
 * {@link #fromBundle} aus einem Bundle wiederherstellt.
 */
public final class BundleFactoryLibraryLambdas implements Restorable.Creator, ListenerList.IterationCallback, Receiver,
        Outcome.FailureListener, Action, KeyParsers.Parser, PrimitiveFactories.Factory,
        com.google.firebase.platforminfo.LibraryVersionComponent.VersionExtractor, SuccessContinuation {
  /**
   * Only fromBundle reads kind; every other method in the class behaves the same whatever value it
   * holds.
   */
  public final int kind;

  /**
   * Any int is accepted without a range check, so a negative or large kind still builds an object
   * whose fromBundle restores a StarScore.
   */
  public BundleFactoryLibraryLambdas(int kind) {
    this.kind = kind;
  }

  /**
   * The concrete type returned follows kind: an AdState.AdBreak for 0, a MediaEntry.DrmSettings
   * for 1 and a StarScore otherwise, each read with the key constants of that class.
   */
  @Override
  public final Restorable fromBundle(Bundle bundle) {
    // The kind passed to the constructor picks the branch. Kinds 0 and 1 are handled explicitly,
    // and every other value restores a StarScore.
    switch (kind) {
      case 0: {
        // Missing keys read as 0 or false. Missing arrays and the URI list fall back to empty ones
        // below, so the AdBreak never receives null for them.
        long adGroupIndex = bundle.getLong(AdState.AdBreak.KEY_GROUP_INDEX);
        int adIndexInAdGroup = bundle.getInt(AdState.AdBreak.KEY_AD_INDEX);
        int adCount = bundle.getInt(AdState.AdBreak.KEY_AD_COUNT);
        // The URI list is turned into an array at the constructor call, keeping list order.
        java.util.ArrayList<Uri> adUris = bundle.getParcelableArrayList(AdState.AdBreak.KEY_URIS);
        int[] adStates = bundle.getIntArray(AdState.AdBreak.KEY_STATES);
        long[] adDurationsUs = bundle.getLongArray(AdState.AdBreak.KEY_DURATIONS);
        long contentResumeOffsetUs = bundle.getLong(AdState.AdBreak.KEY_CONTENT_RESUME_OFFSET);
        boolean isServerSideInserted = bundle.getBoolean(AdState.AdBreak.KEY_SERVER_SIDE_INSERTED);
        // Arguments go in the constructor's order, which puts states before URIs, unlike the
        // reading order above. Example: a bundle holding only a two-URI list gives adCount 0, a
        // two-element URI array, and empty state and duration arrays.
        return new AdState.AdBreak(
                adGroupIndex,
                adIndexInAdGroup,
                adCount,
                adStates == null ? new int[0] : adStates,
                adUris == null ? new Uri[0] : adUris.toArray(new Uri[0]),
                adDurationsUs == null ? new long[0] : adDurationsUs,
                contentResumeOffsetUs,
                isServerSideInserted);
      }
      case 1: {
        // The scheme key must be present, because UUID.fromString throws on null and on any string
        // that is not a UUID.
        UUID scheme = UUID.fromString(bundle.getString(MediaEntry.DrmSettings.KEY_SCHEME));
        // The license URI is handed to the builder as read, so it is null when the key is missing.
        Uri licenseUri = (Uri) bundle.getParcelable(MediaEntry.DrmSettings.KEY_LICENSE_URI);
        BaseBundle emptyBundle = Bundle.EMPTY;
        BaseBundle headersBundle = bundle.getBundle(MediaEntry.DrmSettings.KEY_HEADERS);
        // A missing headers bundle and Bundle.EMPTY both end up as an empty map.
        if (headersBundle == null) {
          headersBundle = emptyBundle;
        }
        ImmutableMap headers;
        // This is a reference comparison with Bundle.EMPTY. A stored headers bundle that merely
        // has no entries takes the else branch and still yields an empty map through copyOf.
        if (headersBundle == emptyBundle) {
          headers = ImmutableMap.of();
        } else {
          HashMap headerMap = new HashMap<>();
          if (headersBundle != emptyBundle) {
            // Example: headers {"A"="x", "B"=5 stored as an int} come back as A=x only, since
            // getString returns null for the int entry.
            for (String key : headersBundle.keySet()) {
              String value = headersBundle.getString(key);
              // Entries whose value does not read back as a string come out as null and are
              // dropped.
              if (value != null) {
                headerMap.put(key, value);
              }
            }
          }
          headers = ImmutableMap.copyOf(headerMap);
        }
        // Absent flags default to false.
        boolean multiSession = bundle.getBoolean(MediaEntry.DrmSettings.KEY_MULTI_SESSION, false);
        boolean playClearContent = bundle.getBoolean(MediaEntry.DrmSettings.KEY_PLAY_CLEAR_CONTENT, false);
        boolean forceDefaultLicenseUri =
                bundle.getBoolean(MediaEntry.DrmSettings.KEY_FORCE_DEFAULT_LICENSE_URI, false);
        ArrayList emptyList = new ArrayList<>();
        ArrayList<Integer> trackTypes = bundle.getIntegerArrayList(MediaEntry.DrmSettings.KEY_SESSION_TRACK_TYPES);
        // ImmutableList.copyOf rejects null elements, so a stored track type list containing null
        // throws NullPointerException here.
        ImmutableList sessionTrackTypes = ImmutableList.copyOf(trackTypes != null ? trackTypes : emptyList);
        byte[] keySetId = bundle.getByteArray(MediaEntry.DrmSettings.KEY_KEY_SET_ID);
        // The scheme is the only constructor argument. Every other setting is assigned straight to
        // the builder's fields before the DrmSettings is built from it.
        MediaEntry.DrmSettings.Builder builder = new MediaEntry.DrmSettings.Builder(scheme);
        builder.licenseUri = licenseUri;
        builder.headers = ImmutableMap.copyOf(headers);
        builder.multiSession = multiSession;
        builder.forceDefaultLicenseUri = forceDefaultLicenseUri;
        builder.playClearContent = playClearContent;
        builder.sessionTrackTypes = ImmutableList.copyOf(sessionTrackTypes);
        // The key set id is copied, so the settings object does not share the array read from the
        // bundle. When it is absent it stays null.
        builder.keySetId = keySetId != null ? Arrays.copyOf(keySetId, keySetId.length) : null;
        return new MediaEntry.DrmSettings(builder);
      }
      default: {
        String maxStarsKey = StarScore.KEY_MAX_STARS;
        bundle.getInt(Score.KEY_TYPE, -1);
        // With no stored maximum, five stars are assumed. A stored value of -1, or no stars value
        // at all, yields an unrated score.
        int maxStars = bundle.getInt(StarScore.KEY_MAX_STARS, 5);
        float stars = bundle.getFloat(StarScore.KEY_STARS, -1.0F);
        // Example: stars 3.5 with no stored maximum restores StarScore(5, 3.5), while stars of
        // exactly -1.0 uses the single-argument constructor. The test is exact float equality.
        return stars == -1.0F ? new StarScore(maxStars) : new StarScore(maxStars, stars);
      }
    }
  }

  /**
   * Turns a proto-serialized ChaCha20Poly1305 key into a ChaChaKey. The type URL is checked, the
   * payload is parsed with an empty extension registry and must be version 0, the output prefix
   * picks the variant, and the key bytes plus the serialization's id requirement build the result.
   */
  @Override
  public final CipherKey parseAesEaxKey(SerializedForm serialization) throws GeneralSecurityException {
    // Any serialization that is not a ProtoForm fails here with ClassCastException.
    ProtoForm protoForm = (ProtoForm) serialization;
    ParserEntry keyAccess = ChaChaSerializer.PARSER;
    // A mismatched type URL throws IllegalArgumentException before the try block, so it is not
    // turned into a GeneralSecurityException.
    if (!protoForm.typeUrl.equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
      throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
    }
    try {
      ChaChaKeyProto protoKey = ChaChaKeyProto.parseFrom(protoForm.value, ExtensionRegistryLite.getEmptyRegistry());
      // This GeneralSecurityException is not caught below, because the catch handles only
      // InvalidProtocolBufferException, so it reaches the caller unchanged.
      if (protoKey.getVersion() != 0) {
        throw new GeneralSecurityException("Only version 0 keys are accepted");
      }
      OutputPrefix outputPrefixType = protoForm.outputPrefix;
      ChaChaParams.Variant variant;
      // Zuordnung über die Ordinalwerte von OutputPrefix
      switch (outputPrefixType.ordinal()) {
        // Ordinals 2 and 4 both map to the legacy variant. Ordinal 0, or any ordinal not listed,
        // is rejected, and the message reports the proto number rather than the ordinal.
        case 1:
          variant = ChaChaParams.Variant.PREFIXED;
          break;
        case 2:
        case 4:
          variant = ChaChaParams.Variant.LEGACY_PREFIXED;
          break;
        // Example: an OutputPrefix whose ordinal is 3 yields an unprefixed key.
        case 3:
          variant = ChaChaParams.Variant.UNPREFIXED;
          break;
        default:
          throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
      }
      byte[] keyBytes = protoKey.getKeyValue().q();
      // The id requirement comes from the serialization, not from the parsed proto.
      return ChaChaKey.create(variant, new SecretHolder(ImmutableBytes.copyOf(keyBytes), 4), protoForm.idRequirement);
    } catch (InvalidProtocolBufferException e) {
      // Malformed protobuf bytes end here, and the thrown exception carries only this fixed
      // message.
      throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
    }
  }

  /**
   * Any key that is not an AeadKey fails the cast with ClassCastException. Otherwise a new
   * AeadPrimitive is returned on each call.
   */
  @Override
  public final Object createPrimitive(CipherKey key) throws GeneralSecurityException {
    AeadKey typedKey = (AeadKey) key;
        return new AeadPrimitive();
  }


  @Override
  public final void perform() {
    }

  /**
   * The argument must be a SessionEvents.Handler, or the cast throws ClassCastException.
   */
  @Override
  public final void accept(Object obj) {
    ((SessionEvents.Handler) obj).handle();
  }


  @Override
  public final void onIterationFinished(Object listener, Flags result) {
    AnalyticsCallback callback = (AnalyticsCallback) listener;
    }

  @Override
  public final void onFailure(Exception e) {
    }

  /**
   * The argument is cast to Context and handed to FirebaseCommonRegistrar.b, whose string is
   * returned unchanged.
   */
  @Override
  public final String extract(Object obj) {
        return com.google.firebase.FirebaseCommonRegistrar.b((Context) obj);
  }
  /**
   * The argument must be a ConfigFetchHandler.FetchResponse. The Task that FirebaseRemoteConfig.a
   * returns for it is passed back as the continuation's result.
   */
  @Override
  public final com.google.android.gms.tasks.Task then(Object obj) {
    return com.google.firebase.remoteconfig.FirebaseRemoteConfig.a((ConfigFetchHandler.FetchResponse) obj);
  }
}
