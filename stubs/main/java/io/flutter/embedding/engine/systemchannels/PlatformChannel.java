// Stand-in for Flutter's PlatformChannel: only passed from the engine to PlatformPlugin.
package io.flutter.embedding.engine.systemchannels;

public class PlatformChannel {
}
