/*
 * Collects servers found by a ServerDiscovery run into a list the caller owns: onServersFound
 * appends each batch it receives, while the single-server and completion callbacks store nothing.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.List;

import discovery.ServerDiscovery;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;

public final class DiscoveryCallback implements ServerDiscovery.Listener {
    /**
     * Same list object that was passed to the constructor, so the caller sees every server
     * appended here.
     */
    public final List servers;

    public DiscoveryCallback(ArrayList arrayList) {
        this.servers = arrayList;
    }

    @Override // discovery.ServerDiscovery.Listener
    public void onServerFound(ServerDiscoveryInfo serverDiscoveryInfo) {
        serverDiscoveryInfo.getAddress();
        serverDiscoveryInfo.getName();
        serverDiscoveryInfo.getId();
        serverDiscoveryInfo.getEndpointAddress();
    }

    @Override // discovery.ServerDiscovery.Listener
    public void onDiscoveryComplete() {
    }

    @Override // discovery.ServerDiscovery.Listener
    public void onServersFound(ArrayList arrayList) {
        this.servers.addAll(arrayList);
    }
}
