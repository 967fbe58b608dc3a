/*
 * Provider whose get wraps the result of the stored u2_2's a() in a new u0_2 on every call and
 * caches nothing.
 */
package oblanex;

import com.google.android.play.core.assetpacks.u0_2;
import com.google.android.play.core.assetpacks.u2_2;

import javax.inject.Provider;

public final class AssetPackManagerProvider implements Provider {

    public final Object delegate;

    public AssetPackManagerProvider(u2_2 context) {
        this.delegate = context;
    }

    @Override
    public final Object get() {
        return new u0_2(((u2_2) this.delegate).a());
    }
}
