package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as the file that Flutter's tool generates does.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.velbetra.native_bridge.NativeBridgePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin native_bridge, com.velbetra.native_bridge.NativeBridgePlugin", e);
        }
    }
}
