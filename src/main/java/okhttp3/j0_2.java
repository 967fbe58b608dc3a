package okhttp3;

import okio.BufferedSource;

/**
 * Nothing is checked: contentLength and contentType return exactly what the constructor received,
 * unchecked against the source.
 */
public final class j0_2 extends ResponseBody {
    public final MediaType a;
    public final long b;
    public final BufferedSource c;

    public j0_2(MediaType mediaType, long contentLength, BufferedSource source) {
        this.a = mediaType;
        this.b = contentLength;
        this.c = source;
    }

    @Override
    public final long contentLength() {
        return this.b;
    }

    @Override
    public final MediaType contentType() {
        return this.a;
    }

    @Override
    public final BufferedSource source() {
        return this.c;
    }
}
