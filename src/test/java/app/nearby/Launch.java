package app.nearby;

import static org.robolectric.Shadows.shadowOf;

import com.cypher.echo.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command, left out of the plain test run: starts MainActivity on a phone with
 * both radios, Bluetooth on and the nearby-devices permission allowed, then plays the Dart side.
 * Each call of -Dcalls="method [address];..." is sent in order; every reply and every state event
 * is printed as it arrives.
 */
public class Launch extends AppHarness {
    @Test
    public void run() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.listen(MainActivity.EVENT_CHANNEL, null, event -> System.out.println("event " + event));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            dart.invokeMethod(MainActivity.METHOD_CHANNEL, words[0],
                    words.length > 1 ? Map.of("address", words[1]) : null, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println("reply " + result);
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            System.out.println("error " + errorCode + ": " + errorMessage);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("not implemented");
                        }
                    });
            idle();
        }
    }
}
