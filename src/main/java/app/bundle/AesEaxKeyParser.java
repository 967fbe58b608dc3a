package app.bundle;

import async.AsyncTask2;

/**
 * Project callbacks that need no action, selected by {@code kind}: the default success handler of
 * AsyncTask2 (4) and the holder kept by AsyncResult (5). The library lambdas R8 had merged into
 * this class (bundle creators, key parsers, version extractors) run from the real libraries and
 * are not repeated here.
 */
public final class AesEaxKeyParser implements AsyncTask2.SuccessHandler {
  public final int kind;

  public AesEaxKeyParser(int kind) {
    this.kind = kind;
  }

  @Override
  public final void onSuccess(Object obj) {

  }
}
