package target;

import f5.j_2;

/** 概述: An {@link BaseTarget} that is initialized with a fixed width and height for all resources. 有一个默认的 width 和 height 和一个 getSize 的实现
 */
@Deprecated
public abstract class FixedSizeTarget<Z> extends BaseTarget<Z> {
  /**
   * Stored unchecked; a bad pair is only rejected when getSize is called.
   */
  public final int width;
  public final int height;
  // Public API.
  @SuppressWarnings({"unused", "WeakerAccess"})
  public FixedSizeTarget(int width, int height) {
    this.width = width;
    this.height = height;
  }
  @Override
  public final void getSize(SizeReadyCallback cb) {
    // Checked at each getSize, not in the constructor, so a bad size fails only when a load asks
    // for it.
    if (!j_2.g(width, height)) {
      throw new IllegalArgumentException(
        "Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
          + " width: "
          + width
          + " and height: "
          + height
          + ", either provide dimensions in the constructor"
          + " or call override()");
    }
    cb.onSizeReady(width, height);
  }
  @Override
  public final void removeCallback(@SuppressWarnings("unused") SizeReadyCallback cb) {
    // We never hold onto the SizeReadyCallback, so we have no need to remove it.
  }
}
