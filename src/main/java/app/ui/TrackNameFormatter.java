/*
 * Builds a track label from w_2 fields and localized string resources, with joinWithSeparator
 * skipping empty parts. getLabel first settles a track type. Type 2 joins role, resolution and
 * bitrate. Type 1 joins language, channel layout and bitrate. Any other type uses only the
 * language label. An empty result becomes the unknown-track string.
 */
package app.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import com.solrorio.tv.R;

import java.util.Locale;

import app.bundle.i0_2;
import app.bundle.w_2;

import p1.f0_2;

/** Construiește numele afișat al unei piste din formatul ei. */
public final class TrackNameFormatter implements RecordingListType {

  public final Resources resources;

    public TrackNameFormatter(Resources resources){
    	this.resources = resources;
    }
	

  @Override
  public final String getLabel(w_2 format) {
    String trackName;
    // -1 from i0_2.i triggers the fallbacks, which are checked in order, so a codec match wins
    // over the size and audio fields; a track matching none stays at -1 and gets the language
    // label.
    int trackType = i0_2.i(format.l);
    if (trackType == -1) {
      // Tipul se deduce din codecuri, apoi din rezoluție sau din câmpurile audio.
      if (i0_2.j(format.i) != null) {
        trackType = 2;
      } else if (i0_2.b(format.i) != null) {
        trackType = 1;
      } else if (format.q != -1 || format.r != -1) {
        trackType = 2;
      } else if (format.y != -1 || format.z != -1) {
        trackType = 1;
      }
    }
    if (trackType == 2) {
      trackName =
          joinWithSeparator(
              buildRoleLabel(format),
              buildResolutionString(format),
              buildBitrateString(format));
    } else if (trackType == 1) {
      trackName =
          joinWithSeparator(
              buildLanguageLabel(format),
              buildAudioChannelString(format),
              buildBitrateString(format));
    } else {
      trackName = buildLanguageLabel(format);
    }
    // An empty label shows exo_track_unknown instead of an empty string.
    return trackName.length() == 0
        ? resources.getString(R.string.exo_track_unknown)
        : trackName;
  }

  /** Numele limbii cu inițiala mare și rolul; altfel eticheta formatului. */
  public final String buildLanguageLabel(w_2 textTrackFormat) {
    String name = "";
    String language = textTrackFormat.c;
    // "und" is the ISO 639 code for an undetermined language, so like an empty code it gives no
    // name, leaving the role or field b.
    if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
      // When f0_2.a is at least 21 the code is parsed with Locale.forLanguageTag, which accepts
      // full tags such as pt-BR; otherwise it becomes a bare language.
      Locale languageLocale =
          f0_2.a >= 21 ? Locale.forLanguageTag(language) : new Locale(language);
      Locale displayLocale =
          f0_2.a >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault();
      String languageName = languageLocale.getDisplayName(displayLocale);
      if (!TextUtils.isEmpty(languageName)) {
        try {
          // Only the first code point is upper-cased in the display locale, so "français" becomes
          // "Français" and a surrogate pair is never split.
          int firstCodePointLen = languageName.offsetByCodePoints(0, 1);
          name =
              languageName.substring(0, firstCodePointLen).toUpperCase(displayLocale)
                  + languageName.substring(firstCodePointLen);
        } catch (IndexOutOfBoundsException e) {
          name = languageName; // Fallback: text neschimbat
        }
      }
    }

    String roleLabel = buildRoleLabel(textTrackFormat);
    String result = joinWithSeparator(name, roleLabel);
    if (TextUtils.isEmpty(result)) {
      result = TextUtils.isEmpty(textTrackFormat.b) ? "" : textTrackFormat.b;
    }
    return result;
  }

  private String buildResolutionString(w_2 format) {
    int width = format.q;
    int height = format.r;
    // Both dimensions must be known; -1 in either drops the resolution part.
    return width == -1 || height == -1
        ? ""
        : resources.getString(R.string.exo_track_resolution, width, height);
  }

  /** Rata de biți în Mbps, sau șir gol dacă nu e cunoscută. */
  public final String buildBitrateString(w_2 format) {
    int bitrate = format.h;
    // The bitrate is divided by 1,000,000 as a float, so 2,500,000 reaches the format string as
    // 2.5.
    return bitrate == -1
        ? ""
        : resources.getString(R.string.exo_track_bitrate, bitrate / 1000000f);
  }

  /** Etichetele rolurilor din indicatorii formatului. */
  public final String buildRoleLabel(w_2 format) {
    // Flags in e are tested one by one and joined in a fixed order; 0x440 covers two bits, and
    // either one alone adds the closed-captions label.
    String roleLabel = (format.e & 2) != 0
        ? resources.getString(R.string.exo_track_role_alternate) : "";
    if ((format.e & 4) != 0) {
      roleLabel = joinWithSeparator(roleLabel, resources.getString(R.string.exo_track_role_supplementary));
    }
    if ((format.e & 8) != 0) {
      roleLabel = joinWithSeparator(roleLabel, resources.getString(R.string.exo_track_role_commentary));
    }
    if ((format.e & 0x440) != 0) {
      roleLabel = joinWithSeparator(roleLabel, resources.getString(R.string.exo_track_role_closed_captions));
    }
    return roleLabel;
  }

  private String buildAudioChannelString(w_2 format) {
    int channelCount = format.y;
    // Counts below 1, including -1, give no channel part.
    if (channelCount < 1) {
      return "";
    }
    switch (channelCount) {
      case 1:
        return resources.getString(R.string.exo_track_mono);
      case 2:
        return resources.getString(R.string.exo_track_stereo);
      // Six and seven channels both map to 5.1 and eight to 7.1; any other count above two, such
      // as 3 or 10, gets the generic surround label.
      case 6:
      case 7:
        return resources.getString(R.string.exo_track_surround_5_point_1);
      case 8:
        return resources.getString(R.string.exo_track_surround_7_point_1);
      default:
        return resources.getString(R.string.exo_track_surround);
    }
  }

  /** Unește părțile nevide cu separatorul de listă. */
  public final String joinWithSeparator(String... parts) {
    String joined = "";
    for (String part : parts) {
      // Every part must be non-null; "English", "" and "Commentary" yield exo_item_list applied to
      // English and Commentary.
      if (part.length() > 0) {
        if (TextUtils.isEmpty(joined)) {
          joined = part;
        } else {
          joined = resources.getString(R.string.exo_item_list, joined, part);
        }
      }
    }
    return joined;
  }
}
