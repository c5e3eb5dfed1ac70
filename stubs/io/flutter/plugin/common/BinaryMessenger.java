// Plain stand-in for Flutter's BinaryMessenger, playing the Dart side: it keeps each channel's handler, so that
// Dart's part (the start, tests) can call a method on a channel and read the answer, and it keeps, in order,
// what Android invokes on Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; Flutter's BinaryMessenger is an interface carrying ByteBuffer messages.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> invoked = new HashMap<>();

    /** What Android has invoked on Dart over the channel, in order. */
    public List<MethodCall> invoked(String channel) {
        return invoked.computeIfAbsent(channel, name -> new ArrayList<>());
    }

    /** Dart calls a method on the channel; a channel without a handler answers notImplemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The answer Dart receives: status "success" with its result, or "notImplemented". */
    public static final class Reply implements MethodChannel.Result {
        public String status;
        public Object result;

        @Override
        public void success(Object result) {
            status = "success";
            this.result = result;
        }

        @Override
        public void notImplemented() {
            status = "notImplemented";
        }
    }
}
