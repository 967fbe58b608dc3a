/*
 * Glide decoder that turns a GIF decoder's next frame into a bitmap resource tied to the pool.
 */
package gif;

import engine.Resource;

import gifdecoder.GifDecoder;

import load.Options;
import load.ResourceDecoder;

import pool.BitmapPool;

import resource.BitmapResource;

public final class GifFrameResourceDecoder implements ResourceDecoder {

    public final BitmapPool bitmapPool;

    public GifFrameResourceDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    /**
     * Accepts every input; the cast throws ClassCastException for anything that is not a
     * GifDecoder.
     */
    @Override
    public final boolean handles(Object object, Options options) {
        final GifDecoder frame = (GifDecoder) object;
        return true;
    }

    /**
     * Each call renders the decoder's next frame and wraps it with the pool, so the bitmap can
     * later be returned there.
     */
    @Override
    public final Resource decode(Object object, int i, int i2, Options options) {
        final GifDecoder frame = (GifDecoder) object;
        return BitmapResource.obtain(frame.getNextFrame(), this.bitmapPool);
    }
}
