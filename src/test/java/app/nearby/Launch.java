package app.nearby;

import com.cypher.echo.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The README's start command, left out of the plain test run: starts MainActivity on a phone with
 * both radios, Bluetooth on and the nearby-devices permission allowed, then plays the Dart side.
 * Each call of -Dcalls="method [address];..." is sent in order; every reply and every state event
 * is printed as it arrives.
 */
public class Launch extends AppHarness {
    @Test
    public void run() {
        launch();
        dart.listen(MainActivity.EVENT_CHANNEL, null, event -> System.out.println("event " + event));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            List<Object> reply = send(words[0], words.length > 1 ? Map.of("address", words[1]) : null);
            System.out.println(reply.isEmpty() ? "not implemented"
                    : reply.size() == 1 ? "reply " + reply.get(0)
                    : "error " + reply.get(0) + ": " + reply.get(1));
            idle();
        }
    }
}
