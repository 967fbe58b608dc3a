/*
 * Searches the local network for Jellyfin servers and reports each one through a Listener.
 * discover builds a Jellyfin client with fixed client and device info and the SDK's minimum server
 * version, and stores it in client. It then collects the discovery flow with one handler that runs
 * per result and one that runs on completion. Nothing in discover clears servers, so repeated
 * calls append to the same list.
 */
package discovery;

import app.dispatch.DiscoveryCompleteHandler;

import java.util.ArrayList;

import kotlinx.coroutines.flow.Flow;

import org.jellyfin.sdk.Jellyfin;
import org.jellyfin.sdk.JellyfinOptions;
import org.jellyfin.sdk.compatibility.JavaFlow;
import org.jellyfin.sdk.discovery.DiscoveryService;
import org.jellyfin.sdk.model.ClientInfo;
import org.jellyfin.sdk.model.DeviceInfo;
import org.jellyfin.sdk.model.ServerVersion;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;

public final class ServerDiscovery {

    /**
     * Appended to by DiscoveryResultHandler for each non-null result, after the listener's
     * onServerFound call.
     */
    public final ArrayList<ServerDiscoveryInfo> servers = new ArrayList<>();

    public Jellyfin client;

    public interface Listener {
        void onServerFound(ServerDiscoveryInfo server);

        void onServersFound(ArrayList<ServerDiscoveryInfo> servers);

        void onDiscoveryComplete();
    }

    public final void discover(Listener listener) {
        ServerVersion serverVersion = Jellyfin.Companion.getMinimumVersion();

        // create client
        ClientInfo clientInfo = new ClientInfo("MediaBox", "3.0");
        DeviceInfo deviceInfo = new DeviceInfo("discovery", "MediaBox");

        JellyfinOptions.Builder options = new JellyfinOptions.Builder();
        options.setClientInfo(clientInfo);
        options.setDeviceInfo(deviceInfo);
        options.setMinimumServerVersion(serverVersion);
        // Kept in a field so the client built here outlives the call while the flow is being
        // collected.
        client = new Jellyfin(options);

        // configuration
        int timeout = 100;
        int attempts = 10;

        DiscoveryService service = new DiscoveryService(client);
        // The timeout and attempt count are handed to the SDK unchanged.
        Flow<ServerDiscoveryInfo> discovered = service.discoverLocalServers(timeout, attempts);

        // The result handler is built as (this, listener), the order its onResult casts expect:
        // target as ServerDiscovery, argument as Listener.
        JavaFlow.collect(
                discovered,
                null,
                new DiscoveryResultHandler(this, listener),
                new DiscoveryCompleteHandler(this, listener)
        );
    }
}
