// Stand-in for Flutter's PlatformPlugin: the console's Dart side never pops the navigator.
package io.flutter.plugin.platform;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public PlatformPlugin(Activity activity, PlatformChannel channel, PlatformPluginDelegate delegate) {
    }

    public void destroy() {
    }

    public interface PlatformPluginDelegate {
        boolean popSystemNavigator();
    }
}
