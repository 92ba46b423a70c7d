/*
 * Reacts to the loss of the Wi-Fi Direct channel by dropping it from the handler and publishing a
 * status.
 */
package app.nearby;

import android.net.wifi.p2p.WifiP2pManager;

public final class WifiChannelListener implements WifiP2pManager.ChannelListener {
    public final NearbyRadioHandler controller;

    public WifiChannelListener(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void onChannelDisconnected() {
        NearbyRadioHandler p = this.controller;
        // With the channel null, discovery and connect stay unavailable until stop() and start()
        // run again, since start() initializes a channel only when none is held.
        p.p2pChannel = null;
        p.wifiStatus = "Wi-Fi Direct channel disconnected";
        p.publishState();
    }
}
