/*
 * Reports the outcome of Wi-Fi Direct requests made by NearbyRadioHandler back into that handler's
 * wifiStatus. One class serves discovery, connect and group removal. The action type fixed at
 * construction picks the message for success or failure. Every path then calls publishState so the
 * Flutter side sees the change.
 */
package app.nearby;

import util.Formats;

import android.net.wifi.p2p.WifiP2pManager;

public final class ActionResultListener implements WifiP2pManager.ActionListener {
    /**
     * Selects the operation being reported: 0 for peer discovery, 1 for a connect request, and any
     * other value (removeGroup passes 2) for group removal.
     */
    public final int actionType;
    public final NearbyRadioHandler controller;

    public ActionResultListener(NearbyRadioHandler controller, int actionType) {
        this.actionType = actionType;
        this.controller = controller;
    }

    @Override
    public final void onFailure(int reason) {
        // Failure text comes from Formats.format, given the reason code plus a prefix and a
        // suffix. Each branch publishes the new status right away.
        switch (this.actionType) {
            case 0:
                {
                    NearbyRadioHandler p = this.controller;
                    p.wifiStatus = Formats.format(reason, "Wi-Fi Direct discovery failed (code ", ")");
                    p.publishState();
                    return;
                }
            case 1:
                {
                    NearbyRadioHandler p = this.controller;
                    p.wifiStatus = Formats.format(reason, "Wi-Fi Direct connection failed (code ", ")");
                    p.publishState();
                    return;
                }
            default:
                {
                    NearbyRadioHandler p = this.controller;
                    p.wifiStatus = Formats.format(reason, "Could not remove Wi-Fi Direct group (", ")");
                    p.publishState();
                    return;
                }
        }
    }

    @Override
    public final void onSuccess() {
        switch (this.actionType) {
            case 0:
                {
                    NearbyRadioHandler p = this.controller;
                    p.wifiStatus = "Discovery requested. Waiting for peers";
                    // A successful discovery request does not itself deliver peers, so the peer
                    // list is requested now and arrives in peerListener, which republishes.
                    p.p2pManager.requestPeers(p.p2pChannel, p.peerListener);
                    p.publishState();
                    return;
                }
            case 1:
                {
                    NearbyRadioHandler p = this.controller;
                    p.wifiStatus = "Group negotiation started. Wait for connection";
                    p.publishState();
                    return;
                }
            default:
                {
                    NearbyRadioHandler p = this.controller;
                    p.wifiStatus = "Wi-Fi Direct group removed";
                    p.publishState();
                    return;
                }
        }
    }
}
