/*
 * Declares one callback that turns a SampleBuffer into an h0 result.
 */
package app.buffer;

import app.bundle.h0;

public interface BufferProcessor {
    h0 process(SampleBuffer buffer);
}
