// First-commit text of AesEaxKeyParser as R8 had merged it: the project callbacks, which AesEaxKeyParser
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.bundle;

import android.content.Context;
import android.os.Bundle;

import aead.EaxKey;
import aead.EaxParams;
import aead.EaxSerializer;
import async.Outcome;
import bytes.ImmutableBytes;
import com.galmetix.media.tv.companionlibrary.model.CipherKey;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import proto.EaxKeyProto;
import proto.OutputPrefix;
import secrets.SecretHolder;
import serialization.KeyParsers;
import serialization.ParserEntry;
import serialization.ProtoForm;
import serialization.SerializedForm;
import source.SourceCollection;
import util.Receiver;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

/**
 * Parsert rohe AES-EAX-Schlüsseldaten in Library-spezifische Schlüsselobjekte.
 * Enthält außerdem weitere kleine Callback-Implementierungen; {@code kind} wählt den Zweig in {@link #fromBundle}.
 */
public final class AesEaxKeyParserLibraryLambdas implements Restorable.Creator, Receiver, Outcome.SuccessListener,
        KeyParsers.Parser, LibraryVersionComponent.VersionExtractor {
  /**
   * Only fromBundle reads kind: 1 selects LiveSettings, and any other value selects ThumbScore.
   * The other methods act the same for every kind.
   */
  public final int kind;

  public AesEaxKeyParserLibraryLambdas(int kind) {
    this.kind = kind;
  }

  @Override
  public final void accept(Object obj) {
    ((SourceCollection.Holder) obj).source.release();
  }

  @Override
  public final Restorable fromBundle(Bundle bundle) {
    // Kind 1 restores LiveSettings, and any other value restores a ThumbScore.
    switch (kind) {
      case 1:
        // Each field falls back to the literal shown when its key is absent.
        return new MediaEntry.LiveSettings(
                bundle.getLong(MediaEntry.LiveSettings.KEY_TARGET_OFFSET, -9223372036854775807L),
                bundle.getLong(MediaEntry.LiveSettings.KEY_MIN_OFFSET, -9223372036854775807L),
                bundle.getLong(MediaEntry.LiveSettings.KEY_MAX_OFFSET, -9223372036854775807L),
                bundle.getFloat(MediaEntry.LiveSettings.KEY_MIN_SPEED, -3.4028235E38F),
                bundle.getFloat(MediaEntry.LiveSettings.KEY_MAX_SPEED, -3.4028235E38F));
      default: {
        String ratedKey = ThumbScore.KEY_RATED;
        bundle.getInt(Score.KEY_TYPE, -1);
        // The thumbs-up flag is read only when the score is marked as rated. Otherwise the unrated
        // constructor is used.
        return bundle.getBoolean(ThumbScore.KEY_RATED, false)
                ? new ThumbScore(bundle.getBoolean(ThumbScore.KEY_THUMBS_UP, false))
                : new ThumbScore();
      }
    }
  }

  @Override
  public final String extract(Object obj) {
      // obj must be a Context, or the cast throws ClassCastException. The text returned comes from
      // FirebaseCommonRegistrar.c unchanged.
      return com.google.firebase.FirebaseCommonRegistrar.c((Context) obj);
  }
  @Override
  public final void onSuccess(Object obj) {

  }

  @Override
  public final CipherKey parseAesEaxKey(SerializedForm serialization) throws GeneralSecurityException {
    ParserEntry keyAccess;
    // Any other SerializedForm throws ClassCastException here, before any check.
    ProtoForm protoForm = (ProtoForm) serialization;
        keyAccess = EaxSerializer.PARSER;
        // A wrong type URL throws IllegalArgumentException outside the try block, so it is not
        // wrapped.
        if (!protoForm.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
            throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
        }
        EaxKeyProto protoKey;
        try {
            // protoForm.value is parsed with no extensions registered.
            protoKey = EaxKeyProto.parseFrom(protoForm.value, ExtensionRegistryLite.getEmptyRegistry());
            // The version check throws GeneralSecurityException directly. The catch below handles
            // only malformed proto bytes.
            if (protoKey.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }
        } catch (InvalidProtocolBufferException e) {
            // The parse error's cause and message are dropped, and only this fixed text reaches
            // the caller.
            throw new GeneralSecurityException("Parsing AesEaxcKey failed");
        }
      // UNPREFIXED stays in place unless the output prefix selects another variant.
      EaxParams.Variant variant = EaxParams.Variant.UNPREFIXED;
            // size() is the byte length of the raw key value, for example 32 for a 256-bit key.
            int keySize = protoKey.getKeyValue().size();
            // Key size is checked before IV size, so input with both wrong reports the key size.
            // Only 16, 24 or 32 bytes pass; for example, a 20-byte key throws
            // InvalidAlgorithmParameterException.
            switch (keySize) {
                case 16:
                case 24:
                case 32:
                    Integer keySizeInteger = Integer.valueOf(keySize);
                     int ivSize = protoKey.getParams().getIvSize();
                    // Only 12- or 16-byte IVs are accepted. The tag size is fixed at 16 bytes and
                    // is not read from the proto.
                    switch (ivSize) {
                        case 12:
                        case 16:
                            Integer ivSizeInteger = Integer.valueOf(ivSize);
                            Integer tagSizeInteger = 16;
                            OutputPrefix outputPrefixType = protoForm.outputPrefix;
                            // Zuordnung über die Ordinalwerte von OutputPrefix; Ordinalwert 3 behält UNPREFIXED
                            switch (outputPrefixType.ordinal()) {
                                case 1:
                                    variant = EaxParams.Variant.PREFIXED;
                                    break;
                                // Ordinals 2 and 4 share the legacy variant. Any ordinal outside 1
                                // to 4 is rejected, with the proto number in the message.
                                case 2:
                                case 4:
                                    variant = EaxParams.Variant.LEGACY_PREFIXED;
                                    break;
                                case 3:
                                    break;
                                default:
                                    // The message reports getNumber(), not the ordinal that the
                                    // switch tested.
                                    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                            }
                            if (keySizeInteger == null) {
                                throw new GeneralSecurityException("Key size is not set");
                            }
                            if (ivSizeInteger == null) {
                                throw new GeneralSecurityException("IV size is not set");
                            }
                            if (tagSizeInteger == null) {
                                throw new GeneralSecurityException("Tag size is not set");
                            }
                            // The parameters are built only after the key size, IV size, tag size
                            // and variant are all settled.
                            EaxParams parameters = new EaxParams(keySizeInteger, ivSizeInteger, tagSizeInteger, variant);
                            EaxKey.Builder builder = new EaxKey.Builder();
                            builder.parameters = parameters;
                            byte[] keyBytes = protoKey.getKeyValue().q();
                            builder.keyBytes = new SecretHolder(ImmutableBytes.copyOf(keyBytes), 4);
                            // idRequirement comes from the serialized form, not from the proto
                            // key.
                            builder.idRequirement = protoForm.idRequirement;
                            return builder.build();
                        default:
                            // For example, an IV size of 8 throws "Invalid IV size in bytes 8;
                            // acceptable values have 12 or 16 bytes".
                            throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", new Object[]{Integer.valueOf(ivSize)}));
                    }
                default:
                    // InvalidAlgorithmParameterException is a subclass of
                    // GeneralSecurityException, so a caller that catches GeneralSecurityException
                    // gets key-size failures as well.
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", new Object[]{Integer.valueOf(keySize)}));
            }
  }
}
