// Stand-in for the Flutter embedding's MethodCall; the Flutter engine is not served here.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * One call from the Dart side: a method name and its arguments, a map for named arguments.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when the arguments are not a map or lack the key.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
