// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host, not served by any registry).
// Messages travel as Java objects, with no codec: the "Dart side" is whatever DartExecutor.dart is.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, String method, Object arguments, MethodChannel.Result result);
}
