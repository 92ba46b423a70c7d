/*
 * Handles the Wi-Fi Direct system broadcasts registered in NearbyRadioHandler.start. A peer change
 * asks for the peer list, a connection change asks for connection info, and a state change is
 * reflected directly in the handler's group fields. The results of the two requests arrive in
 * PeerListener and GroupInfoListener.
 */
package app.nearby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

public final class P2pStateReceiver extends BroadcastReceiver {
    public final NearbyRadioHandler controller;

    public P2pStateReceiver(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context ignored, Intent intent) {
        NearbyRadioHandler p = this.controller;
        // Broadcasts are ignored while stopped or after the channel was lost. A this-device change
        // matches no branch and is also ignored.
        if (!p.active || p.p2pManager == null || p.p2pChannel == null || intent == null) return;
        String action = intent.getAction();
        try {
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                p.p2pManager.requestPeers(p.p2pChannel, p.peerListener);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                p.p2pManager.requestConnectionInfo(p.p2pChannel, p.connectionListener);
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra yields -1, which counts as not enabled.
                int state = intent.getIntExtra(
                        WifiP2pManager.EXTRA_WIFI_STATE,
                        -1);
                boolean enabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                if (!enabled) {
                    p.groupFormed = false;
                    p.groupOwner = false;
                    p.groupOwnerAddress = "";
                    p.wifiStatus = "Enable Wi-Fi for Wi-Fi Direct";
                }
                // When Wi-Fi Direct is enabled the status text is left as it was; the state is
                // republished either way.
                p.publishState();
            }
        } catch (SecurityException ignoredException) {
            p.wifiStatus = "Wi-Fi Direct permission required";
            p.publishState();
        }
    }
}
