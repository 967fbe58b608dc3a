package app.bundle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import async.AsyncTask2;

/**
 * Project callbacks that need no action, selected by {@link #type}: the default completion
 * listener of AsyncTask2 (6), the consume callback of a contribution purchase (7) and the holder
 * kept by AsyncResult (8). The library lambdas R8 had merged into this class (media bundle
 * creators, player and DRM events, transport and remote-config callbacks) run from the real
 * libraries and are not repeated here.
 */
public final class ResultDecoder implements AsyncTask2.Listener, ConsumeResponseListener {
  public final int type;

  /**
   * Creates a new instance with the given {@code type}.
   *
   * @param type Selects which implementation the methods of this class perform.
   */
  public ResultDecoder(int type) {
    this.type = type;
  }

  @Override
  public final void onComplete(AsyncTask2 asyncTask2) {
  }

  @Override
  public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
  }
}
