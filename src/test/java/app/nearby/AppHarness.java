/*
 * Gives each test a phone with Wi-Fi Direct and Bluetooth LE present, Bluetooth on and the nearby
 * Wi-Fi permission granted, then plays the Dart side against MainActivity's channels once a test
 * calls launch. The helpers send method calls and return each reply as a list, while every state
 * event is added to the shared events list. Radio answers arrive as posts to the main looper, so
 * most helpers idle that looper before they return. launch must come before any call, because dart
 * is set only there.
 */
package app.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.cypher.echo.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiP2pManager;

import stubs.BleAdvertiserStandIn;
import stubs.WifiP2pServiceStandIn;

/**
 * Plays the Dart side: starts MainActivity as the host does, then calls the method channel and
 * listens to the event channel through the Flutter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected DartExecutor dart;
    /**
     * Filled in arrival order by the listener that launch attaches; lastEvent reads its end, so
     * reading it before any event arrives throws an index error.
     */
    protected final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void phoneWithRadios() {
        // Both helper classes keep static state, so it is cleared first to stop a failure code or
        // peer list from an earlier test carrying into this one.
        WifiP2pServiceStandIn.reset();
        BleAdvertiserStandIn.reset();
        app = RuntimeEnvironment.getApplication();
        // A test that needs a radio missing sets its feature back to false before launch, as
        // capabilitiesReadSystemFeatures does.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.direct", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @SuppressWarnings("unchecked")
    protected void launch() {
        // setup runs the activity through onCreate, where configureFlutterEngine attaches the
        // handler to both channels, so dart has both handlers once this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Listening at once lets the handler send its first state;
        // startJoinsOneHandlerToBothChannels expects exactly one event right after launch.
        dart.listen(MainActivity.EVENT_CHANNEL, null, event -> events.add((Map<String, Object>) event));
    }

    /** The reply as Dart sees it: [value], [code, message] for an error, or [] for not implemented. */
    protected List<Object> send(String method, Object arguments) {
        List<Object> reply = new ArrayList<>();
        // The same list object is returned, so an answer the handler gives during a later idle
        // still lands in it.
        dart.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.addAll(Arrays.asList(errorCode, errorMessage));
            }

            // Adds nothing, so an empty reply means not implemented.
            @Override
            public void notImplemented() {
            }
        });
        return reply;
    }

    /** Sends the call, then lets the main looper run what the radios answered. */
    protected List<Object> call(String method, Object arguments) {
        List<Object> reply = send(method, arguments);
        idle();
        return reply;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> start() {
        // get(0) is the success value; an error reply would put its code string there and the cast
        // would fail, and an empty reply throws.
        return (Map<String, Object>) call("start", null).get(0);
    }

    protected List<Object> connect(String address) {
        return call("connectWifi", Map.of("address", address));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> snapshot() {
        return (Map<String, Object>) call("snapshot", null).get(0);
    }

    protected Map<String, Object> lastEvent() {
        return events.get(events.size() - 1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so the handler only sees the broadcast during this
        // idle.
        idle();
    }

    protected ShadowWifiP2pManager wifiService() {
        return shadowOf((WifiP2pManager) app.getSystemService(WifiP2pManager.class));
    }

    protected void formGroup(boolean owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // The test for connectWifi expects this owner address back as the text 192.168.49.1.
        info.groupOwnerAddress = InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 49, 1});
        // Connection info is kept per channel, so it is set on the channel the app was given;
        // WifiP2pServiceStandIn.channel() stays null until the app has called initialize.
        wifiService().setConnectionInfo(WifiP2pServiceStandIn.channel(), info);
        // The connection-changed broadcast is what makes the group fields reach the next event.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    protected ScanCallback scanCallback() {
        // Takes the first registered scan callback, so a scan must already be running, which in
        // these tests means start was called.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
    }
}
