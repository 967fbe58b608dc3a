/*
 * Checked exception that carries any other exception as its cause.
 */
package app.backup.errors;

public final class WrappedException extends Exception {
    public WrappedException(final Exception ex) {
        super(ex);
    }
}
