package app.bundle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import async.AsyncTask2;

/**
 * Project callbacks that need no action, selected by {@code kind}: the default error handler of
 * AsyncTask2 (6), the consume callback of a restored purchase (7) and the holder kept by
 * AsyncResult (8). The library lambdas R8 had merged into this class (bundle creators, key
 * parsers, session, analytics and remote-config callbacks) run from the real libraries and are not
 * repeated here.
 */
public final class BundleFactory implements AsyncTask2.ErrorHandler, ConsumeResponseListener {
  public final int kind;

  public BundleFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final void onError(Exception e) {
  }

  @Override
  public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
  }
}
