/*
 * Glide decoder that accepts an input stream only when animation is not disabled and the header
 * shows a GIF. It then reads the whole stream into memory and passes it as a ByteBuffer to the
 * byte-buffer GIF decoder it was given. handles decides whether the stream is used, and decode
 * does the reading and hands off.
 */
package gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;

import engine.Resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import load.Options;
import load.ResourceDecoder;

import pool.ArrayPool;

public final class StreamGifDecoder implements ResourceDecoder {

    public final List<ImageHeaderParser> parsers;

    public final ResourceDecoder<ByteBuffer, GifDrawable> gifDecoderProvider;

    public final ArrayPool arrayPool;

    public StreamGifDecoder(List list, ByteBufferGifDecoder byteBufferGifDecoder, ArrayPool arrayPool) {
        this.parsers = list;
        this.gifDecoderProvider = byteBufferGifDecoder;
        this.arrayPool = arrayPool;
    }

    /**
     * Returns false at once when DISABLE_ANIMATION is set, without touching the stream; otherwise
     * the header parsers decide, and only the GIF type is accepted.
     */
    @Override
    public final boolean handles(Object object, Options options) throws IOException {
        InputStream stream = (InputStream) object;
        if (!options.get(GifOptions.DISABLE_ANIMATION).booleanValue()) {
            final ImageHeaderParser.ImageType imageType = com.bumptech.glide.load.a_2.b(this.arrayPool, stream, this.parsers);
            if (imageType == ImageHeaderParser.ImageType.GIF) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Resource decode(Object object, int i, int i2, Options options) throws IOException {
        InputStream stream = (InputStream) object;
        // The stream is copied in chunks of at most 16384 bytes until read returns -1; a 40000
        // byte stream, for example, takes at least three reads, such as 16384, 16384 and 7232.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        byte[] byteArray;
        try {
            byte[] array = new byte[16384];
            for (;;) {
                int read = stream.read(array);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(array, 0, read);
            }
            byteArrayOutputStream.flush();
            byteArray = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // A stream that cannot be read yields no resource
            Log.isLoggable("StreamGifDecoder", 5);
            byteArray = null;
        }
        if (byteArray == null) {
            return null;
        }
        // The byte array is wrapped rather than copied, and the size and options are passed to the
        // delegate unchanged.
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        return this.gifDecoderProvider.decode(buffer, i, i2, options);
    }
}
