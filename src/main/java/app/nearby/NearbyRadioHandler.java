/*
 * Drives Wi-Fi Direct and Bluetooth LE discovery for a Flutter app. Calls on a MethodChannel
 * start, stop and query the radios, and an EventChannel stream receives a state map after changes.
 * start() opens the Wi-Fi Direct channel, registers P2pStateReceiver, requests discovery, and
 * starts BLE scanning and advertising. The listener and callback classes then write straight into
 * this object's public fields and call publishState, which builds a fresh map with buildState.
 * connectWifi needs a prior start, and stop() undoes the radio work while keeping the channel for
 * the next start.
 */
package app.nearby;

import tasks.PublishTask;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.cypher.echo.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class NearbyRadioHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public final Activity activity;
    /**
     * Bound to the main looper so that publishState can move its work there from any thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onListen and cleared by onCancel. While it is null, published states are dropped.
     */
    public EventChannel.EventSink eventSink;
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel p2pChannel;
    public BluetoothLeScanner leScanner;
    public BluetoothLeAdvertiser leAdvertiser;
    /**
     * Lets stop() unregister the receiver only when start() registered it; registration is skipped
     * when Wi-Fi Direct is unsupported.
     */
    public boolean receiverRegistered = false;
    /**
     * Set by start() and cleared by stop(). The receiver, the scan callback, discoverPeers and
     * connectToPeer check it before acting.
     */
    public boolean active = false;
    public boolean groupFormed = false;
    public boolean groupOwner = false;
    public String groupOwnerAddress = "";
    public String wifiStatus = "Not started";
    public String bleStatus = "Not started";
    /**
     * Holds name/address/status maps, replaced wholesale by PeerListener on each peer update.
     */
    public final ArrayList wifiPeers = new ArrayList();
    /**
     * Maps a device address to an id/rssi/name row. BleScanCallback keeps it at no more than 30
     * entries.
     */
    public final HashMap blePeers = new HashMap();
    /**
     * True only after startBle has started a scan, so stop() calls stopScan only then.
     */
    public boolean bleScanning = false;
    public final PeerListener peerListener = new PeerListener(this);
    public final GroupInfoListener connectionListener = new GroupInfoListener(this);
    /**
     * Serves both as the scan filter and as the advertised service UUID, so the scan matches only
     * devices advertising this same value.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("8c21b8a1-ef42-41ea-93ba-c46b6b34f05e");
    public final P2pStateReceiver stateReceiver = new P2pStateReceiver(this);
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final BleAdvertiseCallback advertiseCallback = new BleAdvertiseCallback(this);

    public NearbyRadioHandler(MainActivity activity) {
        this.activity = activity;
    }

    public final void connectToPeer(String address) {
        if (!this.active || this.p2pManager == null || this.p2pChannel == null)
            throw new IllegalStateException("Start discovery first");
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        this.wifiStatus = "Requesting Wi-Fi Direct group connection";
        this.publishState();
        // The interim status is published first. The outcome of connect arrives later in
        // ActionResultListener type 1.
        this.p2pManager.connect(this.p2pChannel, config, new ActionResultListener(this, 1));
    }

    public final void removeGroup() {
        if (this.p2pManager != null && this.p2pChannel != null)
            this.p2pManager.removeGroup(
                    this.p2pChannel,
                    new ActionResultListener(this, 2));
        // Group fields are cleared at once, even with no manager or channel, and whether or not
        // the removal later succeeds. The type 2 listener only updates the status text.
        this.groupFormed = false;
        this.groupOwner = false;
        this.groupOwnerAddress = "";
        this.publishState();
    }

    public final void discoverPeers() {
        // Does nothing before start(), or after the channel has been lost, and publishes nothing.
        if (!active || p2pManager == null || p2pChannel == null) return;
        // Not published here: the ActionResultListener publishes on success or failure, and the
        // catch below publishes on a permission error.
        wifiStatus = "Scanning for Wi-Fi Direct devices";
        try {
            p2pManager.discoverPeers(p2pChannel, new ActionResultListener(this, 0));
        } catch (SecurityException ignored) {
            wifiStatus = "Nearby Wi-Fi permission required";
            publishState();
        }
    }

    public final void publishState() {
        // Events are sent from the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls from other threads are reposted through handler as a PublishTask.
            handler.post(new PublishTask(this));
            return;
        }
        if (eventSink != null) eventSink.success(buildState());
    }

    /**
     * The peer collections are copied into new lists so that later clear() or put() calls on
     * wifiPeers and blePeers do not change a map already sent.
     */
    public final HashMap buildState() {
        HashMap state = new HashMap();
        state.put("active", active);
        state.put("wifiStatus", wifiStatus);
        state.put("bleStatus", bleStatus);
        state.put("wifiDirectPeers", new ArrayList(wifiPeers));
        state.put("blePeers", new ArrayList(blePeers.values()));
        state.put("groupFormed", groupFormed);
        state.put("isGroupOwner", groupOwner);
        state.put("groupOwnerIp", groupOwnerAddress);
        return state;
    }

    /**
     * Statuses set here are not published; start() publishes once after this returns.
     */
    public final void startBle() {
        BluetoothAdapter adapter = null;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) adapter = manager.getAdapter();
        // With Bluetooth off, neither scanning nor advertising starts and bleScanning stays
        // unchanged, so after a stop() it stays false and no stopScan follows.
        if (adapter == null || !adapter.isEnabled()) {
            bleStatus = "Bluetooth unavailable or turned off";
            return;
        }
        leScanner = adapter.getBluetoothLeScanner();
        leAdvertiser = adapter.getBluetoothLeAdvertiser();
        ParcelUuid parcelUuid = new ParcelUuid(SERVICE_UUID);
        if (leScanner != null) {
            List filters = Collections.singletonList(
                    new ScanFilter.Builder().setServiceUuid(parcelUuid).build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            // Low-power scan results go to scanCallback, which fills blePeers.
            leScanner.startScan(filters, settings, scanCallback);
            bleScanning = true;
            bleStatus = "Scanning for Echo Bluetooth LE devices";
        } else {
            bleStatus = "BLE scanning not supported";
        }
        // The advertising outcome arrives later in advertiseCallback, which replaces bleStatus.
        if (leAdvertiser != null) {
            AdvertiseData data = new AdvertiseData.Builder()
                    .addServiceUuid(parcelUuid)
                    // Only the service UUID is advertised, not the device name.
                    .setIncludeDeviceName(false)
                    .build();
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setConnectable(false)
                    .build();
            leAdvertiser.startAdvertising(settings, data, advertiseCallback);
        } else if (bleScanning) {
            bleStatus = "Scanning only; this device cannot advertise BLE";
        }
    }

    public final void start() {
        // A repeat start keeps the current peers and state and only asks for another discovery
        // round.
        if (active) {
            discoverPeers();
            return;
        }
        active = true;
        wifiPeers.clear();
        blePeers.clear();
        groupFormed = false;
        groupOwnerAddress = "";
        wifiStatus = "Starting Wi-Fi Direct";
        p2pManager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        // Without Wi-Fi Direct, the receiver is not registered and discovery is not requested, but
        // BLE is still tried below.
        if (p2pManager == null || !activity.getPackageManager().hasSystemFeature("android.hardware.wifi.direct")) {
            wifiStatus = "Wi-Fi Direct is not supported by this phone";
        } else {
            // Channel callbacks run on the main looper. A channel kept from an earlier start is
            // reused, so repeated starts do not open more channels.
            if (p2pChannel == null) p2pChannel = p2pManager.initialize(
                    activity,
                    Looper.getMainLooper(),
                    new WifiChannelListener(this));
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            // From API 33 a runtime receiver states whether other apps may send to it; the system's
            // Wi-Fi Direct broadcasts still reach one that is not exported. Earlier versions use the
            // plain registerReceiver overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(stateReceiver, filter);
            receiverRegistered = true;
            // Must follow setting active and creating the channel, because discoverPeers returns
            // early otherwise.
            discoverPeers();
        }
        try {
            startBle();
        } catch (SecurityException ignored) {
            bleStatus = "Bluetooth permission required (Wi-Fi Direct may still work)";
        } catch (RuntimeException ignored) {
            bleStatus = "BLE discovery unavailable on this phone";
        }
        // One publish covers the Wi-Fi and BLE statuses set above.
        publishState();
    }

    public final void stop() {
        // Cleared first so that receiver and scan callbacks arriving during teardown are ignored.
        active = false;
        if (receiverRegistered) {
            // Each radio call is wrapped on its own, so a failure in one does not skip the
            // remaining cleanup.
            try {
                activity.unregisterReceiver(stateReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        if (p2pManager != null && p2pChannel != null) {
            try {
                // With a null listener, the outcome of this request is not reported.
                p2pManager.stopPeerDiscovery(p2pChannel, null);
            } catch (Exception ignored) {
            }
            // Group removal is requested only when a group is known to be formed.
            if (groupFormed) {
                try {
                    p2pManager.removeGroup(p2pChannel, null);
                } catch (Exception ignored) {
                }
            }
        }
        if (leScanner != null && bleScanning) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
        }
        if (leAdvertiser != null) {
            try {
                leAdvertiser.stopAdvertising(advertiseCallback);
            } catch (Exception ignored) {
            }
        }
        // p2pChannel is left set, so the next start() reuses it instead of initializing a new one.
        bleScanning = false;
        leScanner = null;
        leAdvertiser = null;
        groupFormed = false;
        groupOwner = false;
        groupOwnerAddress = "";
        wifiPeers.clear();
        blePeers.clear();
        wifiStatus = "Stopped";
        bleStatus = "Stopped";
        publishState();
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        // A new listener gets the current state at once rather than waiting for the next change.
        publishState();
    }

    @Override
    public final void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            // Every branch answers result exactly once. An exception thrown inside a branch
            // becomes an error reply below.
            switch (call.method) {
                case "capabilities":
                    HashMap caps = new HashMap();
                    caps.put("wifiDirect", activity.getPackageManager().hasSystemFeature("android.hardware.wifi.direct"));
                    caps.put("bluetoothLe", activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"));
                    result.success(caps);
                    break;
                case "start":
                    start();
                    // Replies with the state just built, so the caller does not depend on the
                    // event stream for the first update.
                    result.success(buildState());
                    break;
                case "stop":
                    stop();
                    result.success(null);
                    break;
                case "snapshot":
                    result.success(buildState());
                    break;
                case "discoverWifi":
                    discoverPeers();
                    result.success(null);
                    break;
                case "connectWifi":
                    String address = call.argument("address");
                    // Accepts six colon-separated hex pairs in either case, such as
                    // 0a:1B:2c:3D:4e:5F. Anything else, or a missing argument, is rejected before
                    // connectToPeer runs.
                    if (address == null || !address.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}"))
                        result.error("bad_address", "Select a discovered Wi-Fi Direct peer.", null);
                    else {
                        connectToPeer(address);
                        result.success(null);
                    }
                    break;
                case "disconnectWifi":
                    removeGroup();
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (SecurityException ignored) {
            // This catch must stay before the general Exception catch, which would otherwise
            // absorb permission failures.
            result.error(
                    "permissions",
                    "Nearby radio permissions are missing. Check Android settings.",
                    null);
        } catch (Exception e) {
            // Uses the exception's message when there is one, for example "Start discovery first"
            // from connectToPeer.
            result.error("radio_error", e.getMessage() == null ? "Radio operation failed" : e.getMessage(), null);
        }
    }
}
