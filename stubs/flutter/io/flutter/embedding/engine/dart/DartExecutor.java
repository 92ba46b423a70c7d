// Stand-in for the Flutter embedding's DartExecutor; the Flutter engine is not served here.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Holds the handlers the channels attach and delivers to them what the Dart side sends: method
 * calls, and the listen and cancel of an event stream.
 */
public final class DartExecutor implements BinaryMessenger {
    private final HashMap<String, Object> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /**
     * The Dart side's invokeMethod. A channel with no handler answers not implemented.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler)
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        else result.notImplemented();
    }

    /**
     * The Dart side starts listening to the event channel; events then go to the sink.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
    }

    /**
     * The Dart side cancels its subscription to the event channel.
     */
    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }
}
