// Plain stand-in for Flutter's plugin type.
package io.flutter.embedding.engine.plugins;

/**
 * No attach or detach callbacks, unlike Flutter's.
 */
public interface FlutterPlugin {
}
