/*
 * Checked exception that wraps an UnsupportedEncodingException as its cause.
 */
package app.backup.errors;

import java.io.UnsupportedEncodingException;

public final class EncodingException2 extends Exception {
    public EncodingException2(final UnsupportedEncodingException e) {
        super(e);
    }
}
