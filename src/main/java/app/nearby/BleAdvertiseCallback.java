/*
 * Receives the result of the BLE advertising started in NearbyRadioHandler.startBle, writes it
 * into bleStatus and publishes either outcome.
 */
package app.nearby;

import util.Formats;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class BleAdvertiseCallback extends AdvertiseCallback {
    public final NearbyRadioHandler controller;

    public BleAdvertiseCallback(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        NearbyRadioHandler p = this.controller;
        p.bleStatus = Formats.format(errorCode, "BLE advertising unavailable (code ", ")");
        p.publishState();
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings ignored) {
        NearbyRadioHandler p = this.controller;
        // Overwrites the scanning message that startBle set, so a device that both scans and
        // advertises shows this text once advertising is confirmed.
        p.bleStatus = "Echo BLE identifier advertising and scanning";
        p.publishState();
    }
}
