/*
 * Callback with two failure hooks, each able to throw a checked exception.
 */
package app.backup.state;

import app.backup.errors.ProcessException;
import app.backup.errors.WrappedException;

public interface ResultCallback {
	void onAuthFailure() throws WrappedException;

	void onServiceFailure() throws ProcessException;
}
