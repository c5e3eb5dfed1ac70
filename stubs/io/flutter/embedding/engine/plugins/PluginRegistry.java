// Plain stand-in for Flutter's plugin registry: it keeps every plugin added, in order.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    public final List<FlutterPlugin> added = new ArrayList<>();

    /**
     * Keeps duplicates, where Flutter's ignores a plugin class already added.
     */
    public void add(FlutterPlugin plugin) {
        added.add(plugin);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        for (FlutterPlugin plugin : added) {
            if (pluginClass.isInstance(plugin)) {
                return true;
            }
        }
        return false;
    }
}
