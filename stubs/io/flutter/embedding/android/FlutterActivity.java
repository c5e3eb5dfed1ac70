// Plain stand-in for the Flutter embedding's FlutterActivity (Flutter is served by no registry here). No Dart
// VM runs: the engine's messenger plays Dart's side.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        // Also pushes the launch intent's data as a route, where Flutter's hands it to Dart as the
        // initial route.
        pushRoute(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pushRoute(intent);
    }

    /** When deep linking is handled, the intent's data is pushed to Dart as a route. */
    private void pushRoute(Intent intent) {
        if (intent != null && intent.getData() != null && shouldHandleDeeplinking()) {
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "flutter/navigation")
                    .invokeMethod("pushRoute", intent.getData().toString());
        }
    }

    /**
     * Always true here; Flutter's reads the activity's manifest metadata.
     */
    public boolean shouldHandleDeeplinking() {
        return true;
    }

    /** The embedding's usual registration: the app's GeneratedPluginRegistrant, found by name. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.w("FlutterActivity", "Plugins were not registered", e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
