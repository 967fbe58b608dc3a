// First-commit text of ResultDecoder as R8 had merged it: the project callbacks, which ResultDecoder
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.bundle;

import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

import java.util.ArrayList;

import async.AsyncTask2;
import drm.DrmEvents;
import persistence.EventStore;
import text.Cue;
import text.CueGroup;
import transport.Encoding;
import util.BundleLists;
import util.Consumer;
import util.ListenerSet;
import work.Action;

/** Implementations of several single-method interfaces; {@link #type} selects the behaviour. */
public final class ResultDecoderLibraryLambdas implements
    TunerStore.Creator, ListenerSet.EventInvoker, Consumer,
    AsyncTask2.Listener, Action,
    EventStore.RowHandler, SuccessContinuation {
  /**
   * fromBundle uses 0 for ad playback state, 1 for clipping, 2 for ratings and any other value for
   * a cue group.
   */
  public final int type;

  /**
   * Creates a new instance with the given {@code type}.
   *
   * @param type Selects which implementation the methods of this class perform.
   */
  public ResultDecoderLibraryLambdas(int type) {
    // No range check is made, so negative values and values above 2 all select the cue group
    // branch of fromBundle.
    this.type = type;
  }

  /**
   * Decodes a bundle into the object type chosen by type. Only case 2 uses the mediaController
   * local; the other branches return directly.
   */
  @Override
  public final TunerStore fromBundle(Bundle bundle) {
    TunerStore mediaController;
    switch (type) {
      case 0: {
        ArrayList parcelableArrayList = bundle.getParcelableArrayList(AdPlaybackState.FIELD_AD_GROUPS);
        AdPlaybackState.AdGroup[] adGroups;
        // Missing ad groups give an empty array, never null.
        if (parcelableArrayList == null) {
          adGroups = new AdPlaybackState.AdGroup[0];
        } else {
          // The array is sized from the list and filled in index order, so element i of the stored
          // list becomes ad group i. For example, three stored bundles give three AdGroups.
          adGroups = new AdPlaybackState.AdGroup[parcelableArrayList.size()];
          for (int i = 0; i < parcelableArrayList.size(); i++) {
            // Every list element must be a Bundle, or the cast throws ClassCastException.
            adGroups[i] = (AdPlaybackState.AdGroup)
                AdPlaybackState.AdGroup.CREATOR.fromBundle((Bundle) parcelableArrayList.get(i));
          }
        }
        // Absent keys fall back to 0 for resume position and removed group count.
        long adResumePositionUs = bundle.getLong(AdPlaybackState.FIELD_AD_RESUME_POSITION_US, 0L);
        // This constant is used when the bundle has no content duration.
        long contentDurationUs =
            bundle.getLong(AdPlaybackState.FIELD_CONTENT_DURATION_US, -9223372036854775807L);
        int removedAdGroupCount = bundle.getInt(AdPlaybackState.FIELD_REMOVED_AD_GROUP_COUNT, 0);
        // Example: a bundle with only two ad groups gives resume position 0, the unset content
        // duration constant and 0 removed groups.
        return new AdPlaybackState(adGroups, adResumePositionUs, contentDurationUs, removedAdGroupCount);
      }
      case 1: {
        // The builder starts empty, but all five fields below are set explicitly, so the builder's
        // own defaults never reach the result.
        MediaItem.ClippingConfiguration.Builder builder = new MediaItem.ClippingConfiguration.Builder();
        MediaItem.ClippingConfiguration unset = MediaItem.ClippingConfiguration.UNSET;
        // Every absent clipping field inherits its value from ClippingConfiguration.UNSET, so an
        // empty bundle reproduces UNSET's settings.
        long startPositionMs = unset.startPositionMs;
        // Example: a bundle holding only a start position of 1000 ms keeps 1000 for the start and
        // takes the other four values from UNSET.
        builder.startPositionMs =
            bundle.getLong(MediaItem.ClippingConfiguration.FIELD_START_POSITION_MS, startPositionMs);
        long endPositionMs = unset.endPositionMs;
        builder.endPositionMs =
            bundle.getLong(MediaItem.ClippingConfiguration.FIELD_END_POSITION_MS, endPositionMs);
        boolean relativeToLiveWindow = unset.relativeToLiveWindow;
        builder.relativeToLiveWindow = bundle.getBoolean(
            MediaItem.ClippingConfiguration.FIELD_RELATIVE_TO_LIVE_WINDOW, relativeToLiveWindow);
        boolean relativeToDefaultPosition = unset.relativeToDefaultPosition;
        builder.relativeToDefaultPosition = bundle.getBoolean(
            MediaItem.ClippingConfiguration.FIELD_RELATIVE_TO_DEFAULT_POSITION, relativeToDefaultPosition);
        boolean startsAtKeyFrame = unset.startsAtKeyFrame;
        builder.startsAtKeyFrame = bundle.getBoolean(
            MediaItem.ClippingConfiguration.FIELD_STARTS_AT_KEY_FRAME, startsAtKeyFrame);
        // The result is a ClippingProperties built from the builder, not UNSET itself, even when
        // the bundle was empty.
        return new MediaItem.ClippingProperties(builder);
      }
      case 2:
        // A bundle without a rating type reads as -1, which reaches the default branch and throws.
        int ratingType = bundle.getInt(MediaController.FIELD_RATING_TYPE, -1);
        // Each rating subclass parses the same bundle; the type key only selects which one.
        switch (ratingType) {
          case 0:
            mediaController = HeartRating.CREATOR.fromBundle(bundle);
            break;
          case 1:
            mediaController = PercentageRating.CREATOR.fromBundle(bundle);
            break;
          case 2:
            // Example: rating type 2 hands the whole bundle, including the type key, to
            // StarRating.CREATOR.
            mediaController = StarRating.CREATOR.fromBundle(bundle);
            break;
          case 3:
            mediaController = ThumbRating.CREATOR.fromBundle(bundle);
            break;
          default:
            throw new IllegalArgumentException(androidx.activity.a0_2.c("Unknown RatingType: ", ratingType));
        }
        // The chosen rating is cast to MediaController, so each CREATOR's result must be one, or
        // ClassCastException is thrown.
        return (MediaController) mediaController;
      default: {
        // The stored cue list and Cue.CREATOR are handed together to BundleLists.fromBundleList to
        // build the immutable list.
        ArrayList parcelableArrayList = bundle.getParcelableArrayList(CueGroup.FIELD_CUES);
        // Missing cues become an empty immutable list.
        ImmutableList cues = parcelableArrayList == null ? ImmutableList.of()
            : BundleLists.fromBundleList(Cue.CREATOR, parcelableArrayList);
        // Bundle.getLong returns 0 when this key is absent.
        long presentationTimeUs = bundle.getLong(CueGroup.FIELD_PRESENTATION_TIME_US);
        // Example: a bundle with no cues and no time gives an empty CueGroup at presentation time
        // 0.
        return new CueGroup(cues, presentationTimeUs);
      }
    }
  }

  /**
   * Every listener receives a fresh error object, so instances are never shared between listeners.
   */
  @Override
  public void invoke(Object object) {
    // The argument must be a MediaPlayer.Listener. The error is built and delivered through
    // onPlayerError within this call.
    MediaPlayer.Listener listener = (MediaPlayer.Listener) object;
    int errorCode = androidx.media3.exoplayer.p0_2.l0;
    androidx.media3.exoplayer.u0_2 errorDetails =
        new androidx.media3.exoplayer.u0_2(1);
    listener.onPlayerError(
        new androidx.media3.exoplayer.l_2(2, 1003, errorDetails));
  }

  @Override
  public void run() {
  }

  /**
   * Runs for every type value and only notifies the listener that keys were restored.
   */
  @Override
  public final void accept(Object object) {
    ((DrmEvents.Listener) object).onKeysRestored();
  }

  @Override
  public final void onFinished(AsyncTask2 asyncTask2) {
  }

  @Override
  public Object apply(Object object) {
    // Reads only the first row; column 0 is returned boxed as a Long, or null when the cursor has
    // no rows.
    Cursor cursor = (Cursor) object;
    Encoding encoding = EventStore.encoding;
    // moveToNext starts from the cursor's current position, so a fresh cursor gives its first row.
    // Later rows are never read here.
    return !cursor.moveToNext() ? null : Long.valueOf(cursor.getLong(0));
  }

  /**
   * The argument must be a ConfigContainer, or the cast throws ClassCastException.
   */
  @Override
  public final Task then(Object configContainer) {
    // The Task returned by FirebaseRemoteConfig.e becomes this continuation's result.
    return FirebaseRemoteConfig.e((ConfigContainer) configContainer);
  }
}
