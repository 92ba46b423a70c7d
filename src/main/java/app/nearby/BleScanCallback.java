/*
 * Collects BLE scan hits into the handler's blePeers map and reports scan failures through
 * bleStatus, publishing after each change.
 */
package app.nearby;

import util.Formats;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;

public final class BleScanCallback extends ScanCallback {
    public final NearbyRadioHandler controller;

    public BleScanCallback(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        NearbyRadioHandler p = this.controller;
        p.bleStatus = Formats.format(errorCode, "Bluetooth discovery failed (code ", ")");
        p.publishState();
    }

    @Override
    public final void onScanResult(int ignored, ScanResult result) {
        NearbyRadioHandler p = this.controller;
        HashMap peers = p.blePeers;
        if (!p.active || result == null || result.getDevice() == null) return;
        String address = result.getDevice().getAddress();
        HashMap row = new HashMap();
        row.put("id", address);
        row.put("rssi", result.getRssi());
        row.put("name", "Echo BLE device");
        // Rows are keyed by device address, so a repeat sighting replaces its row with the newer
        // RSSI instead of adding one.
        peers.put(address, row);
        // Caps the map at 30: a 31st address raises the size to 31, and whichever key the HashMap
        // iterator yields first is removed.
        if (peers.size() > 30) peers.remove(peers.keySet().iterator().next());
        p.publishState();
    }
}
