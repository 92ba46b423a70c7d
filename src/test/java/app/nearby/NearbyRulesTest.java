/*
 * Checks the branches beneath the jobs: a phone without Wi-Fi Direct, Bluetooth off, advertising
 * refused, the nearby Wi-Fi permission denied, and radio actions that fail with a code. Each test
 * sets its fault before launch or just before the call it affects, then reads the start reply or
 * the last event. A fault on one radio leaves the status of the other radio as it is on a healthy
 * phone.
 */
package app.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Map;

import org.junit.Test;

import stubs.BleAdvertiserStandIn;

/** The branches and error paths the jobs rest on. */
public class NearbyRulesTest extends AppHarness {
    @Test
    public void withoutWifiDirectBleStillStarts() {
        // Without Wi-Fi Direct, start still runs BLE scanning.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.direct", false);
        launch();
        Map<String, Object> state = start();
        assertEquals("Wi-Fi Direct is not supported by this phone", state.get("wifiStatus"));
        assertEquals("Scanning for Echo Bluetooth LE devices", state.get("bleStatus"));
    }

    @Test
    public void bleStatusSaysWhatFailed() {
        // Bluetooth off gives its own BLE text. After stop, the second start has Bluetooth on with
        // advertising set to fail, and ADVERTISE_FAILED_FEATURE_UNSUPPORTED shows as code 5.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        Map<String, Object> state = start();
        assertEquals("Bluetooth unavailable or turned off", state.get("bleStatus"));
        assertEquals("Scanning for Wi-Fi Direct devices", state.get("wifiStatus"));
        call("stop", null);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleAdvertiserStandIn.failNextAdvertising(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
        start();
        assertEquals("BLE advertising unavailable (code 5)", lastEvent().get("bleStatus"));
    }

    @Test
    public void missingNearbyPermissionIsReportedInWifiStatus() {
        // With the permission denied before launch, start reports one text and a later peers
        // broadcast reports a different one.
        shadowOf(app).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        launch();
        assertEquals("Nearby Wi-Fi permission required", start().get("wifiStatus"));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals("Wi-Fi Direct permission required", lastEvent().get("wifiStatus"));
    }

    @Test
    public void failedConnectAndRemoveCarryTheirCodes() {
        launch();
        start();
        // The next action fails: connect with BUSY shows code 2, while group removal with ERROR
        // shows (0) without the word code.
        wifiService().setNextActionFailure(WifiP2pManager.BUSY);
        connect(NearbyJobsTest.PEER);
        assertEquals("Wi-Fi Direct connection failed (code 2)", lastEvent().get("wifiStatus"));
        wifiService().setNextActionFailure(WifiP2pManager.ERROR);
        call("disconnectWifi", null);
        assertEquals("Could not remove Wi-Fi Direct group (0)", lastEvent().get("wifiStatus"));
    }
}
