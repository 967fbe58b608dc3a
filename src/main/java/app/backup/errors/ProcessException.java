/*
 * Checked exception built from either another exception or a message.
 */
package app.backup.errors;

public final class ProcessException extends Exception{
    public ProcessException(final Exception ex) {
        super(ex);
    }

    public ProcessException(final String s) {
        super(s);
    }
}
