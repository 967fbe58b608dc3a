/*
 * A byte output stream that returns its backing array without copying it, and only the first
 * size() bytes of that array hold written data.
 */
package io.buffer

import java.io.ByteArrayOutputStream

class ExposedByteArrayStream : ByteArrayOutputStream(8193) {
    fun getBuffer(): ByteArray {
        return super.buf
    }
}
