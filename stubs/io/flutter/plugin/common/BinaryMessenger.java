// Stand-in for Flutter's BinaryMessenger: no Dart VM runs here, so channels meet in this process.
// The Dart side invokes a method on a named channel and gets its Result; what the platform side
// invokes toward Dart is kept for the Dart side to read.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
    }

    /** The Dart side calls a method on a channel; a channel without a handler is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The calls that the platform side made toward Dart on a channel, oldest first. */
    public List<MethodCall> callsToDart(String channel) {
        return sentToDart.getOrDefault(channel, new ArrayList<>());
    }
}
