// Stand-in for the Flutter embedding's BinaryMessenger; the Flutter engine is not served here.
package io.flutter.plugin.common;

/**
 * The port that channels attach their handlers to by name. Messages stay Java objects: no codec.
 */
public interface BinaryMessenger {
    /**
     * Attaches a MethodChannel.MethodCallHandler or EventChannel.StreamHandler to the channel
     * name; null detaches it.
     */
    void setMessageHandler(String channel, Object handler);
}
