package app.playlist;

/**
 * Every override returns the superclass result unchanged.
 */
public final class ActionStylist extends androidx.leanback.widget.q0_2 {
  public ActionStylist() {
  }

  @Override
  public final int d(androidx.leanback.widget.k0_2 action) {
    return super.d(action);
  }

  @Override
  public final int m(int action) {
    return super.m(action);
  }

  @Override
  public final int n() {
    return super.n();
  }
}
