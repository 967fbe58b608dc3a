/*
 * Runs when a discovery flow ends and passes the servers the ServerDiscovery has gathered to the
 * listener before announcing completion.
 */
package app.dispatch;

import discovery.ServerDiscovery;

import org.jellyfin.sdk.compatibility.JavaFlow;

/**
 * End of a local server discovery flow: hands the servers collected so far to the listener, then
 * tells it that discovery is complete.
 */
public final class DiscoveryCompleteHandler implements JavaFlow.CompletionCallback {
    public final ServerDiscovery discovery;
    public final ServerDiscovery.Listener listener;

    public DiscoveryCompleteHandler(ServerDiscovery discovery, ServerDiscovery.Listener listener) {
        this.discovery = discovery;
        this.listener = listener;
    }

    @Override
    public void onCompletion(Throwable error) {
        // error is ignored, so a failed flow is reported the same way as a finished one; with no
        // listener nothing happens.
        if (listener != null) {
            listener.onServersFound(discovery.servers);
            listener.onDiscoveryComplete();
        }
    }
}
