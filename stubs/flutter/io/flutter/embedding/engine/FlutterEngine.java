// Stand-in for the Flutter embedding's FlutterEngine; the Flutter engine is not served here.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Runs no Dart code; it only carries the DartExecutor that the channels use.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
