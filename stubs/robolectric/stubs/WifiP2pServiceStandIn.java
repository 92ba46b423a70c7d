// Stand-in for the phone's Wi-Fi Direct service, for tests under Robolectric: a device, not rebuilt.
// Robolectric's own WifiP2pManager shadow answers connect, removeGroup and connection info; this
// adds peer discovery, the peer list, channel loss and the Android 13+ Nearby Wi-Fi permission.
package stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(WifiP2pManager.class)
public class WifiP2pServiceStandIn extends ShadowWifiP2pManager {
    private static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    private static Context context;
    private static Handler handler;
    private static WifiP2pManager.Channel channel;
    private static WifiP2pManager.ChannelListener channelListener;
    private static boolean discovering;
    private static int nextDiscoveryFailure = -1;

    @Implementation
    protected WifiP2pManager.Channel initialize(
            Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        WifiP2pServiceStandIn.context = context;
        handler = new Handler(looper);
        channelListener = listener;
        channel = super.initialize(context, looper, listener);
        return channel;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        checkNearbyPermission();
        int failure = nextDiscoveryFailure;
        nextDiscoveryFailure = -1;
        discovering = failure < 0;
        if (listener != null)
            handler.post(() -> {
                if (failure < 0) listener.onSuccess();
                else listener.onFailure(failure);
            });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = false;
        if (listener != null) handler.post(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        checkNearbyPermission();
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        handler.post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    @Override
    protected void connect(
            WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        checkNearbyPermission();
        super.connect(channel, config, listener);
    }

    /** From Android 13 the service refuses peer operations to an app without this permission. */
    private static void checkNearbyPermission() {
        if (context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("NEARBY_WIFI_DEVICES permission required");
    }

    /** The devices the radio now sees; the next peer query reports them. */
    public static void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    /** The next discovery request fails with this reason. */
    public static void failNextDiscovery(int reason) {
        nextDiscoveryFailure = reason;
    }

    /** The channel the app was last given; Robolectric's connection info is set per channel. */
    public static WifiP2pManager.Channel channel() {
        return channel;
    }

    public static boolean isDiscovering() {
        return discovering;
    }

    /** The framework drops the channel, as when the Wi-Fi service dies. */
    public static void loseChannel() {
        handler.post(channelListener::onChannelDisconnected);
    }

    /** Robolectric resets only its own shadows, so AppHarness calls this before each test. */
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
        context = null;
        handler = null;
        channel = null;
        channelListener = null;
        discovering = false;
        nextDiscoveryFailure = -1;
    }
}
