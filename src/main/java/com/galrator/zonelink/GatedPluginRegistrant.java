/*
 * Adds each fresh plugin instance from GeneratedPluginRegistrant.plugins() to the engine, unless
 * its runtime class name is in the set.
 */
package com.galrator.zonelink;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Set;

/**
 * Registers the app's plugins except those whose class names are excluded.
 */
public final class GatedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine, Set<String> excludedClassNames) {
        for (FlutterPlugin plugin : GeneratedPluginRegistrant.plugins()) {
            // Matches the fully qualified binary name, so a simple class name in the set never
            // excludes anything.
            if (!excludedClassNames.contains(plugin.getClass().getName())) {
                flutterEngine.getPlugins().add(plugin);
            }
        }
    }
}
