/*
 * Declares an empty Provider interface that a hosting application implements as a marker.
 */
package host;

/** What an application that hosts the app's components provides. */
public final class HostContract {

    public interface Provider {
    }
}
