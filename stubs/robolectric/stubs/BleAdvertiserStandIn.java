// Stand-in for the phone's BLE advertising, for tests under Robolectric: a device, not rebuilt.
// Robolectric's own advertiser reports success but cannot be made to fail; this reports success or
// a failure code a test sets, on the main looper as the radio does, and tracks whether advertising
// is on.
package stubs;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@Implements(BluetoothLeAdvertiser.class)
public class BleAdvertiserStandIn extends ShadowBluetoothLeAdvertiser {
    private static AdvertiseCallback advertising;
    private static int nextFailure = -1;

    @Implementation
    @Override
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        int failure = nextFailure;
        nextFailure = -1;
        if (failure < 0) advertising = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure < 0) callback.onStartSuccess(settings);
            else callback.onStartFailure(failure);
        });
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        if (advertising == callback) advertising = null;
    }

    /** The next advertising request fails with this error code. */
    public static void failNextAdvertising(int errorCode) {
        nextFailure = errorCode;
    }

    public static boolean isAdvertising() {
        return advertising != null;
    }

    /** Robolectric resets only its own shadows, so AppHarness calls this before each test. */
    public static void reset() {
        advertising = null;
        nextFailure = -1;
    }
}
