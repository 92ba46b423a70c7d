/*
 * Drives the handler through each job with AppHarness: starting both radios, following peers,
 * connecting to and leaving a Wi-Fi Direct group, taking snapshots and stopping. Each test
 * launches the activity, then sends method calls and feeds radio answers, broadcasts and scan
 * results, and checks the replies and the last state event. A call that succeeds with nothing
 * compares equal to DONE. Scan results fed directly on the test thread show up in the next event
 * with no idle, while one fed from another thread waits for the main looper.
 */
package app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.ParcelUuid;

import com.cypher.echo.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import stubs.BleAdvertiserStandIn;
import stubs.WifiP2pServiceStandIn;

/** One test a job of shared/JOBS.md, in its order. */
public class NearbyJobsTest extends AppHarness {
    /**
     * Mixed-case address that the connect test expects to be accepted; the same text cut to five
     * parts is refused as bad_address.
     */
    static final String PEER = "02:1a:3F:00:bc:7e";
    /**
     * singletonList(null) because List.of rejects null; it equals the list send returns when the
     * handler answers success(null).
     */
    static final List<Object> DONE = Collections.singletonList(null);

    static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        // AVAILABLE is also the status peerRow puts in, so rows built from the two helpers match.
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    static Map<String, Object> peerRow(String name, String address) {
        return Map.of("name", name, "address", address, "status", WifiP2pDevice.AVAILABLE);
    }

    static ScanResult sighting(int n, int rssi) {
        // n becomes the last address byte as two hex digits, so 0 gives AA:BB:CC:DD:EE:00 and 40
        // gives AA:BB:CC:DD:EE:28; each n is a distinct peer.
        String address = String.format("AA:BB:CC:DD:EE:%02X", n);
        // No scan record and a zero timestamp; the assertions read only the device address and
        // rssi.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), null, rssi, 0L);
    }

    @Test
    public void startJoinsOneHandlerToBothChannels() {
        launch();
        // The only event so far comes from the listen in launch, before any method call.
        assertEquals(1, events.size());
        assertEquals("Not started", lastEvent().get("wifiStatus"));
        call("start", null);
        assertEquals(true, lastEvent().get("active"));
    }

    @Test
    public void capabilitiesReadSystemFeatures() {
        // Turns off the feature the harness turned on before launch, and the reply reports
        // bluetoothLe false.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
        launch();
        assertEquals(List.of(Map.of("wifiDirect", true, "bluetoothLe", false)), call("capabilities", null));
    }

    @Test
    public void startRunsWifiDirectAndBleAndARepeatOnlyRediscovers() {
        launch();
        Map<String, Object> reply = start();
        assertEquals("Scanning for Wi-Fi Direct devices", reply.get("wifiStatus"));
        assertEquals("Scanning for Echo Bluetooth LE devices", reply.get("bleStatus"));
        assertTrue(WifiP2pServiceStandIn.isDiscovering());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ParcelUuid uuid = new ParcelUuid(NearbyRadioHandler.SERVICE_UUID);
        // The first filter of the first active scan carries the service UUID.
        assertEquals(uuid, scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        assertEquals(List.of(uuid),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        // After the idle the radios have answered, so the event's statuses differ from the texts
        // in the start reply.
        assertEquals("Discovery requested. Waiting for peers", lastEvent().get("wifiStatus"));
        assertEquals("Echo BLE identifier advertising and scanning", lastEvent().get("bleStatus"));

        // A repeat start with discovery set to fail: BUSY shows as code 2, and the scan count
        // stays at 1, so the repeat starts no second BLE scan.
        WifiP2pServiceStandIn.failNextDiscovery(WifiP2pManager.BUSY);
        call("start", null);
        assertEquals("Wi-Fi Direct discovery failed (code 2)", lastEvent().get("wifiStatus"));
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void stateEventsFollowChangesFromAnyThreadUntilCancel() throws Exception {
        launch();
        call("start", null);
        ScanCallback radio = scanCallback();
        ScanResult seen = sighting(1, -50);
        int before = events.size();
        // The scan result comes from a new thread, and the event count must not move until the
        // main looper idles.
        Thread binder = new Thread(() -> radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen));
        binder.start();
        binder.join();
        assertEquals(before, events.size());
        idle();
        assertEquals(1, ((List<?>) lastEvent().get("blePeers")).size());

        // After cancel, stop publishes nothing, so the count stays at before + 1, the one event
        // added by the idle above.
        dart.cancel(MainActivity.EVENT_CHANNEL, null);
        call("stop", null);
        assertEquals(before + 1, events.size());
    }

    @Test
    public void wifiPeersAreQueriedAndReplacedEachTime() {
        launch();
        // A device with a null name is listed as Wi-Fi Direct device.
        WifiP2pServiceStandIn.setPeers(device(null, "02:00:00:00:00:01"));
        call("start", null);
        assertEquals(List.of(peerRow("Wi-Fi Direct device", "02:00:00:00:00:01")), lastEvent().get("wifiDirectPeers"));

        WifiP2pServiceStandIn.setPeers(device("Pixel", "02:00:00:00:00:02"));
        // The peers-changed broadcast brings a new query and the list is replaced, not merged:
        // only Pixel remains.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(List.of(peerRow("Pixel", "02:00:00:00:00:02")), lastEvent().get("wifiDirectPeers"));

        // An empty peer list and a rediscover: the reply is DONE and the next event's list is
        // empty.
        WifiP2pServiceStandIn.setPeers();
        assertEquals(DONE, call("discoverWifi", null));
        assertEquals(List.of(), lastEvent().get("wifiDirectPeers"));

        // P2P_UNSUPPORTED shows as code 1.
        WifiP2pServiceStandIn.failNextDiscovery(WifiP2pManager.P2P_UNSUPPORTED);
        call("discoverWifi", null);
        assertEquals("Wi-Fi Direct discovery failed (code 1)", lastEvent().get("wifiStatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blePeersAreKeyedByAddressAndCappedAt30() {
        launch();
        call("start", null);
        ScanCallback radio = scanCallback();
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(0, -70));
        // The same address twice keeps one row with the later rssi, -40, rather than adding a
        // second row.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(0, -40));
        assertEquals(List.of(Map.of("id", "AA:BB:CC:DD:EE:00", "rssi", -40, "name", "Echo BLE device")),
                lastEvent().get("blePeers"));
        // Forty more addresses make 41 distinct peers, of which the event holds 30.
        for (int n = 1; n <= 40; n++) radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(n, -60));
        assertEquals(30, ((List<Object>) lastEvent().get("blePeers")).size());

        // SCAN_FAILED_INTERNAL_ERROR shows as code 3 in the BLE status.
        radio.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("Bluetooth discovery failed (code 3)", lastEvent().get("bleStatus"));

        call("stop", null);
        // A result that still comes through the old callback after stop adds no peer, so the
        // snapshot's list stays empty.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(50, -60));
        assertEquals(List.of(), snapshot().get("blePeers"));
    }

    @Test
    public void connectWifiChecksTheAddressThenRequestsTheGroup() throws Exception {
        launch();
        // The five-part address is refused before any radio check; the full address is refused
        // with radio_error until start has run.
        assertEquals(List.of("bad_address", "Select a discovered Wi-Fi Direct peer."), connect("02:1a:3F:00:bc"));
        assertEquals(List.of("radio_error", "Start discovery first"), connect(PEER));
        call("start", null);
        assertEquals(DONE, connect(PEER));
        assertEquals("Group negotiation started. Wait for connection", lastEvent().get("wifiStatus"));

        // formGroup(true) makes this phone the owner, so the owner address text and the owner
        // status follow.
        formGroup(true);
        assertEquals(true, lastEvent().get("groupFormed"));
        assertEquals(true, lastEvent().get("isGroupOwner"));
        assertEquals("192.168.49.1", lastEvent().get("groupOwnerIp"));
        assertEquals("Group owner: waiting for peer TCP connection", lastEvent().get("wifiStatus"));
    }

    @Test
    public void disconnectWifiClearsTheGroupAtOnce() throws Exception {
        launch();
        call("start", null);
        formGroup(false);
        assertEquals(DONE, call("disconnectWifi", null));
        // disconnectWifi publishes twice: first at once with the group cleared while the status
        // still says formed, then the removal answer changes only the status; events.size() - 2 is
        // the first of these.
        Map<String, Object> atOnce = events.get(events.size() - 2);
        assertEquals(false, atOnce.get("groupFormed"));
        assertEquals("", atOnce.get("groupOwnerIp"));
        assertEquals("Wi-Fi Direct group formed", atOnce.get("wifiStatus"));
        assertEquals("Wi-Fi Direct group removed", lastEvent().get("wifiStatus"));
    }

    @Test
    public void snapshotRepliesWithTheCurrentState() {
        launch();
        call("start", null);
        assertEquals(lastEvent(), snapshot());
    }

    @Test
    public void stopTearsDownEveryRadio() throws Exception {
        launch();
        WifiP2pServiceStandIn.setPeers(device("Pixel", "02:00:00:00:00:02"));
        call("start", null);
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(1, -50));
        formGroup(true);
        // Kept so the test can check that a start after stop leaves the app on this same channel
        // object.
        WifiP2pManager.Channel channel = WifiP2pServiceStandIn.channel();
        assertEquals(DONE, call("stop", null));
        assertFalse(WifiP2pServiceStandIn.isDiscovering());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(BleAdvertiserStandIn.isAdvertising());
        // Stop must also unregister every broadcast receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        Map<String, Object> state = snapshot();
        assertEquals(false, state.get("active"));
        assertEquals(false, state.get("groupFormed"));
        assertEquals(List.of(), state.get("wifiDirectPeers"));
        assertEquals(List.of(), state.get("blePeers"));
        assertEquals("Stopped", state.get("wifiStatus"));
        assertEquals("Stopped", state.get("bleStatus"));

        call("start", null);
        assertSame(channel, WifiP2pServiceStandIn.channel());
        assertTrue(WifiP2pServiceStandIn.isDiscovering());
    }

    @Test
    public void radioChangesResetWhatTheyAffect() throws Exception {
        launch();
        call("start", null);
        formGroup(true);
        // Wi-Fi Direct turning off clears all three group fields and asks the user to enable
        // Wi-Fi.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals(false, lastEvent().get("groupFormed"));
        assertEquals(false, lastEvent().get("isGroupOwner"));
        assertEquals("", lastEvent().get("groupOwnerIp"));
        assertEquals("Enable Wi-Fi for Wi-Fi Direct", lastEvent().get("wifiStatus"));

        // After the channel is lost, connect is refused as it is before start, and discoverWifi
        // replies DONE but publishes no event.
        WifiP2pServiceStandIn.loseChannel();
        idle();
        assertEquals("Wi-Fi Direct channel disconnected", lastEvent().get("wifiStatus"));
        assertEquals(List.of("radio_error", "Start discovery first"), connect(PEER));
        int before = events.size();
        assertEquals(DONE, call("discoverWifi", null));
        assertEquals(before, events.size());

        // After stop, a peers broadcast must not fill the list again.
        call("stop", null);
        WifiP2pServiceStandIn.setPeers(device("Pixel", "02:00:00:00:00:02"));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(List.of(), snapshot().get("wifiDirectPeers"));
    }

    @Test
    public void errorsReachDartAsChannelErrors() {
        launch();
        // pair is not a method the handler answers, so the reply is empty, which is the
        // not-implemented case.
        assertEquals(List.of(), call("pair", null));
        call("start", null);
        // With the permission taken away after start, connect throws SecurityException in
        // WifiP2pServiceStandIn, and Dart receives a permissions error.
        shadowOf(app).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        assertEquals(List.of("permissions", "Nearby radio permissions are missing. Check Android settings."),
                connect(PEER));
    }
}
