/*
 * Builds the app's plugin list anew on each plugins() call, so GatedPluginRegistrant and
 * registerWith each get their own instances. registerWith adds every one, with no exclusion.
 */
package io.flutter.plugins;

import com.tencent.chat.tencent_cloud_chat_sdk.TencentCloudChatSdkPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Collections;
import java.util.List;

/**
 * The app's plugin list, written by hand where Flutter's tool writes it for an app.
 */
public final class GeneratedPluginRegistrant {
    /** A new instance of each of the app's plugins, in registration order. */
    public static List<FlutterPlugin> plugins() {
        return Collections.singletonList(new TencentCloudChatSdkPlugin());
    }

    /**
     * FlutterActivity's configureFlutterEngine finds this method through reflection, by its name
     * and its FlutterEngine parameter. A rename leaves plugins unregistered and only logs a
     * warning.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        for (FlutterPlugin plugin : plugins()) {
            flutterEngine.getPlugins().add(plugin);
        }
    }
}
