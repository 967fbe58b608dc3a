/*
 * Class with two empty deprecated constructors; the int argument is ignored.
 */
package app.bundle;

public final class LegacyStub {
  @Deprecated
  public LegacyStub() {}

  @Deprecated
  public LegacyStub(int i) {}
}
