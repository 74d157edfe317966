// Stand-in for Flutter's DartExecutor. It keeps the Java handlers of each channel, so the Dart side
// (the start's console, or a test) can call them, and hands what Java sends to Dart to `dart`.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What Java sends to Dart; null answers every call as not implemented. */
    public static DartSide dart;
    private static final List<DartExecutor> LIVE = new ArrayList<>();

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public DartExecutor() {
        LIVE.add(this);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart side is already running: the console. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        DartSide side = dart;
        if (side != null) side.receive(this, channel, method, arguments, result);
        else if (result != null) result.notImplemented();
    }

    public void close() {
        LIVE.remove(this);
        handlers.clear();
    }

    /** The handler that Java set on a channel, newest engine first; null when none. */
    public static MethodChannel.MethodCallHandler handlerFor(String channel) {
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            MethodChannel.MethodCallHandler handler = LIVE.get(i).handlers.get(channel);
            if (handler != null) return handler;
        }
        return null;
    }

    public interface DartSide {
        void receive(DartExecutor from, String channel, String method, Object arguments,
                MethodChannel.Result result);
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
