/*
 * Receives the Wi-Fi Direct peer list, requested after discovery or a peer-change broadcast. It
 * rewrites the handler's wifiPeers from that list, then publishes.
 */
package app.nearby;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;
import java.util.HashMap;

public final class PeerListener implements WifiP2pManager.PeerListListener {
    public final NearbyRadioHandler controller;

    public PeerListener(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void onPeersAvailable(WifiP2pDeviceList list) {
        NearbyRadioHandler p = this.controller;
        ArrayList peers = p.wifiPeers;
        // Cleared first so that peers missing from the new list disappear rather than
        // accumulating.
        peers.clear();
        for (WifiP2pDevice device : list.getDeviceList()) {
            HashMap row = new HashMap();
            String name = device.deviceName;
            // A device with no name gets a placeholder. The address and the numeric status are
            // stored as given.
            if (name == null) name = "Wi-Fi Direct device";
            row.put("name", name);
            row.put("address", device.deviceAddress);
            row.put("status", device.status);
            peers.add(row);
        }
        p.publishState();
    }
}
