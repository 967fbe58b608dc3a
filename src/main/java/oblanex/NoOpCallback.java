/*
 * TvInputClient whose onComplete does nothing when called.
 */
package oblanex;

public final class NoOpCallback implements TvInputClient {

    @Override
    public final void onComplete() {}
}
