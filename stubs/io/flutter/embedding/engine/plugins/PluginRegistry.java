// Stand-in for Flutter's engine PluginRegistry: what GeneratedPluginRegistrant adds plugins to.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
