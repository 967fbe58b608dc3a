/*
 * Receives SKU results from SkuLoader and joins each non-null array into one newline-separated
 * string, skipping any null array.
 */
package app.playlist;

import com.google.common.base.Joiner;

import app.iap.SkuLoader;

public final class SkuCallback implements SkuLoader.SkuListener {

    @Override // app.iap.SkuLoader.SkuListener
    public void onSkusLoaded(String[] strArr, String[] strArr2) {
        if (strArr != null) {
            String join = Joiner.on("\n").join(strArr);
        }
        if (strArr2 != null) {
            String join2 = Joiner.on("\n").join(strArr2);
        }
    }
}
