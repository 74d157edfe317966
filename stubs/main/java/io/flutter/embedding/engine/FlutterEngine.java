// Stand-in for Flutter's FlutterEngine: its Dart executor and system channels, no renderer.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final PlatformChannel platformChannel = new PlatformChannel();
    /** The view attached to this engine, if any. */
    public io.flutter.embedding.android.FlutterView view;

    public FlutterEngine(Context context) {
        this(context, null, true);
    }

    /**
     * Both arguments are ignored here, while Flutter's own engine registers the app's generated
     * plugins when the flag is true.
     */
    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }

    public void destroy() {
        dartExecutor.close();
    }
}
