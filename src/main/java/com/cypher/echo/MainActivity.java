package com.cypher.echo;

import app.nearby.NearbyRadioHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's start. Joins one NearbyRadioHandler to the method channel the Dart side calls and to
 * the event channel it listens to for state.
 */
public final class MainActivity extends FlutterActivity {
    public static final String METHOD_CHANNEL = "com.cypher.echo/nearby";
    public static final String EVENT_CHANNEL = "com.cypher.echo/nearby_state";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        NearbyRadioHandler handler = new NearbyRadioHandler(this);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler(handler);
        new EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(handler);
    }
}
