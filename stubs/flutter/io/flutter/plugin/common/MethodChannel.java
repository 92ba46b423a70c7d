// Stand-in for the Flutter embedding's MethodChannel; the Flutter engine is not served here.
package io.flutter.plugin.common;

/**
 * A named channel whose handler answers the Dart side's method calls.
 */
public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * The reply to one call; exactly one of these is called.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }
}
