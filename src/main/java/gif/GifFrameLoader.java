/*
 * Plays an animated GIF by decoding its frames one at a time through a Glide request and handing
 * each one to registered listeners on the main thread. loadNextFrame advances the decoder, notes
 * when the next frame is due and loads it into a DelayTarget. When the load finishes, the target
 * posts a message timed for that moment, and the handler calls onFrameReady, which makes the new
 * frame current, has the previous target cleared and starts the next load. isRunning gates this
 * loop, and isLoadPending keeps a single load in flight.
 */
package gif;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.keys.ObjectKey;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.crypto.tink.shaded.protobuf.j1_2;

import engine.DiskCacheStrategy;

import gifdecoder.GifDecoder;
import gifdecoder.StandardGifDecoder;

import java.util.ArrayList;

import load.Transformation;

import pool.BitmapPool;

import request.ImageRequestListener;

import target.OriginalSizeTarget;

import transform.BitmapTransformation;

import util.BitmapUtil;

public final class GifFrameLoader {

    /**
     * While false, loadNextFrame returns at once and a finished frame is parked in pendingFrame.
     */
    public boolean isRunning;

    /**
     * True from the start of a load until onFrameReady runs, so at most one frame load is
     * outstanding.
     */
    public boolean isLoadPending;

    /**
     * The frame listeners should show now; its predecessor is sent for clearing when it is
     * replaced.
     */
    public DelayTarget currentFrame;

    /**
     * When set, every arriving frame is sent straight to clearing and no further load starts.
     */
    public boolean isReady;

    public DelayTarget loadingFrame;

    /**
     * The bitmap given with the transformation; it goes back to the bitmap pool once the first
     * decoded frame arrives.
     */
    public Bitmap firstFrame;

    public Transformation<Bitmap> transformation;

    /**
     * A frame that finished while the loop was not running; loadNextFrame delivers it before
     * decoding another.
     */
    public DelayTarget pendingFrame;

    /**
     * This size and the dimensions below are taken from the bitmap passed to
     * setFrameTransformation.
     */
    public int frameSize;

    public int frameWidth;

    public int frameHeight;

    /**
     * Listeners told of each new current frame, called from the last added to the first.
     */
    public final ArrayList frameCallbacks;

    public final RequestManager requestManager;

    public final BitmapPool bitmapPool;

    /**
     * Bound to the main looper, so frame delivery and clearing both happen on the main thread.
     */
    public final Handler handler;

    public RequestBuilder<Bitmap> requestBuilder;

    public final GifDecoder frameDecoder;

    /**
     * Load target for one frame: it holds the decoded bitmap and the uptime at which that frame
     * should appear.
     */
    public static final class DelayTarget extends OriginalSizeTarget<Bitmap> {

        public Bitmap resource;

        public final Handler handler;

        public final int index;

        public final long targetTime;

        public DelayTarget(Handler handler, int i, long targetTime) {
            this.handler = handler;
            index = i;
            this.targetTime = targetTime;
        }

        /**
         * Drops the bitmap so a cleared target no longer offers it.
         */
        @Override
        public final void onLoadCleared(Drawable drawable) {
            resource = null;
        }

        /**
         * Posts itself with what 1 at targetTime, so a frame that decodes early still waits out
         * its delay, while one that decodes late is delivered right away.
         */
        @Override
        public final void onResourceReady(Object object) {
            resource = (Bitmap) object;
            Handler handler = this.handler;
            handler.sendMessageAtTime(handler.obtainMessage(1, this), targetTime);
        }
    }

    public interface OnFrameReadyListener {
        void onFrameReady();
    }

    public final class FrameHandlerCallback implements Handler.Callback {
        // 1: a frame finished loading, 2: a frame target is to be cleared
        @Override
        public final boolean handleMessage(Message message) {
            int what = message.what;
            if (what == 1) {
                onFrameReady((DelayTarget) message.obj);
                return true;
            } else if (what == 2) {
                DelayTarget delayTarget = (DelayTarget) message.obj;
                requestManager.clear(delayTarget);
                return false;
            }
            return false;
        }
    }

    /**
     * Builds the bitmap request used for every frame, sized i by i2, creates the main-thread
     * handler, and then installs the transformation and first frame through
     * setFrameTransformation.
     */
    public GifFrameLoader(Glide glide, StandardGifDecoder decoder, int i, int i2, BitmapTransformation transformation, Bitmap bitmap) {
        BitmapPool pool = glide.a;
        ContextWrapper glideContext = glide.c;
        RequestManager manager = Glide.with(glideContext.getBaseContext());
        RequestBuilder<Bitmap> bitmapBuilder = Glide.with(glideContext.getBaseContext()).asBitmap();
        DiskCacheStrategy strategy = DiskCacheStrategy.NONE;
        RequestBuilder<Bitmap> builder = bitmapBuilder.apply(new ImageRequestListener().diskCacheStrategy(strategy).useAnimationPool().skipMemoryCache().override(i, i2));
        this.frameCallbacks = new ArrayList();
        this.requestManager = manager;
        Handler handler = new Handler(Looper.getMainLooper(), new FrameHandlerCallback());
        this.bitmapPool = pool;
        this.handler = handler;
        this.requestBuilder = builder;
        this.frameDecoder = decoder;
        this.setFrameTransformation(transformation, bitmap);
    }

    public final void loadNextFrame() {
        if (!this.isRunning || this.isLoadPending) {
            return;
        }
        DelayTarget delayTarget = this.pendingFrame;
        if (delayTarget != null) {
            this.pendingFrame = null;
            this.onFrameReady(delayTarget);
            return;
        }
        this.isLoadPending = true;
        GifDecoder decoder = this.frameDecoder;
        // Example: a next delay of 100 ms read at uptime 5000 gives a target time of 5100 for the
        // frame loaded below.
        int delay = decoder.getNextDelay();
        long uptimeMillis = SystemClock.uptimeMillis() + delay;
        decoder.advance();
        this.loadingFrame = new DelayTarget(this.handler, decoder.getCurrentFrameIndex(), uptimeMillis);
        RequestBuilder<Bitmap> requestBuilder = this.requestBuilder;
        // A fresh random signature on each request keeps frame loads from sharing a key, since the
        // model is always the same decoder object.
        RequestBuilder<Bitmap> builder = requestBuilder.apply(new ImageRequestListener().signature(new ObjectKey(Math.random()))).load(decoder);
        builder.D(this.loadingFrame, builder);
    }

    /**
     * isLoadPending is cleared first so that the loadNextFrame call at the end can start the next
     * load.
     */
    public final void onFrameReady(DelayTarget delayTarget) {
        this.isLoadPending = false;
        if (this.isReady) {
            this.handler.obtainMessage(2, delayTarget).sendToTarget();
            return;
        }
        if (!this.isRunning) {
            this.pendingFrame = delayTarget;
            return;
        }
        // A target without a bitmap leaves currentFrame as it is, but the loop still moves on to
        // the next frame.
        if (delayTarget.resource != null) {
            Bitmap bitmap = this.firstFrame;
            // The initial bitmap is needed only until a decoded frame replaces it.
            if (bitmap != null) {
                this.bitmapPool.put(bitmap);
                this.firstFrame = null;
            }
            DelayTarget delayTarget2 = this.currentFrame;
            this.currentFrame = delayTarget;
            for (int i = this.frameCallbacks.size() - 1; i >= 0; i--) {
                ((OnFrameReadyListener) this.frameCallbacks.get(i)).onFrameReady();
            }
            // The old target is cleared through a message, after the listeners have already moved
            // to the new one.
            if (delayTarget2 != null) {
                this.handler.obtainMessage(2, delayTarget2).sendToTarget();
            }
        }
        this.loadNextFrame();
    }

    /**
     * Stores the transformation, adds it to the frame request and records the first frame's byte
     * size and dimensions; both arguments go through j1_2.f first.
     */
    public final void setFrameTransformation(Transformation<Bitmap> transformation, Bitmap bitmap) {
        j1_2.f(transformation);
        this.transformation = transformation;
        j1_2.f(bitmap);
        this.firstFrame = bitmap;
        this.requestBuilder = this.requestBuilder.apply(new ImageRequestListener().transform(transformation, true));
        this.frameSize = BitmapUtil.getByteSize(bitmap);
        this.frameWidth = bitmap.getWidth();
        this.frameHeight = bitmap.getHeight();
    }
}
