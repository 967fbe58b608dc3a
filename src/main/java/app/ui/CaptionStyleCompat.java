/*
 * Holds caption colors, edge settings and typeface as plain final fields built from the platform
 * CaptionStyle. fromCaptionStyle picks a reader by SDK level. From API 21, each attribute the user
 * did not set falls back to DEFAULT. Below 21, the raw fields are copied and the window color is
 * set to transparent, because that older style has no window color to read.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager.CaptionStyle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import androidx.media3.common.util.Util;

public final class CaptionStyleCompat {

  public static CaptionStyleCompat fromCaptionStyle(CaptionStyle captionStyle) {
    if (Util.SDK_INT >= 21) {
      return createFromCaptionStyleV21(captionStyle);
    } else {
      return createFromCaptionStyleV19(captionStyle);
    }
  }

  public final int foregroundColor;
  public final int backgroundColor;
  public final int windowColor;
  public final int edgeType;
  public final int edgeColor;
  public final @Nullable Typeface typeface;

  public CaptionStyleCompat(
      int foregroundColor,
      int backgroundColor,
      int windowColor,
      int edgeType,
      int edgeColor,
      @Nullable Typeface typeface) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.windowColor = windowColor;
    this.edgeType = edgeType;
    this.edgeColor = edgeColor;
    this.typeface = typeface;
  }

  /**
   * The has*() checks matter: without them an unset attribute would be taken from its raw field
   * instead of from DEFAULT, whereas with them an unset background becomes Color.BLACK.
   */
  @RequiresApi(21)
  private static CaptionStyleCompat createFromCaptionStyleV21(CaptionStyle captionStyle) {
    return new CaptionStyleCompat(
        captionStyle.hasForegroundColor() ? captionStyle.foregroundColor : DEFAULT.foregroundColor,
        captionStyle.hasBackgroundColor() ? captionStyle.backgroundColor : DEFAULT.backgroundColor,
        captionStyle.hasWindowColor() ? captionStyle.windowColor : DEFAULT.windowColor,
        captionStyle.hasEdgeType() ? captionStyle.edgeType : DEFAULT.edgeType,
        captionStyle.hasEdgeColor() ? captionStyle.edgeColor : DEFAULT.edgeColor,
        captionStyle.getTypeface());
  }

  @SuppressWarnings("deprecation")
  private static CaptionStyleCompat createFromCaptionStyleV19(CaptionStyle captionStyle) {
    return new CaptionStyleCompat(
        captionStyle.foregroundColor,
        captionStyle.backgroundColor,
        Color.TRANSPARENT,
        captionStyle.edgeType,
        captionStyle.edgeColor,
        captionStyle.getTypeface());
  }

  /**
   * White text on black with a transparent window, edge type 0, white edges and no typeface; the
   * V21 reader uses it for every unset attribute.
   */
  public static final CaptionStyleCompat DEFAULT =
      new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, /* typeface= */ null);
}
