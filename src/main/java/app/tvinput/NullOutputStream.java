package app.tvinput;

import java.io.OutputStream;

// Discards everything written to it.
public final class NullOutputStream
extends OutputStream {
    /**
     * Every byte is dropped. flush and close keep OutputStream's no-op defaults.
     */
    @Override
    public void write(int value) {
    }
}
