/*
 * Wraps an input stream with a 64 KiB buffer and reports available bytes from that buffer before
 * asking the wrapped stream.
 */
package com.solrorio.tuner.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LargeBufferInputStream extends BufferedInputStream {

    public LargeBufferInputStream(InputStream inputStream) {
        super(inputStream, 65536);
    }

    @Override
    public final int available() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed");
        }
        // count - pos is the number of unread bytes left in the buffer. The wrapped stream is
        // asked only when the buffer is empty, so the result never adds the two amounts together.
        int unreadDataCount = count - pos;
        if (unreadDataCount > 0) {
            return unreadDataCount;
        } else {
            return in.available();
        }
    }

}
