/*
 * Turns Wi-Fi Direct connection info into the handler's group fields and status text, then
 * publishes. It runs after P2pStateReceiver sees a connection change.
 */
package app.nearby;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

public final class GroupInfoListener implements WifiP2pManager.ConnectionInfoListener {
    public final NearbyRadioHandler controller;

    public GroupInfoListener(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void onConnectionInfoAvailable(WifiP2pInfo info) {
        NearbyRadioHandler p = this.controller;
        // A null info counts as no group, so both group flags become false and the owner address
        // becomes an empty string.
        boolean formed = info != null && info.groupFormed;
        p.groupFormed = formed;
        p.groupOwner = formed && info.isGroupOwner;
        p.groupOwnerAddress = formed && info.groupOwnerAddress != null
                ? info.groupOwnerAddress.getHostAddress()
                : "";
        p.wifiStatus = formed
                ? (p.groupOwner
                        ? "Group owner: waiting for peer TCP connection"
                        : "Wi-Fi Direct group formed")
                : "Discovering nearby devices";
        p.publishState();
    }
}
