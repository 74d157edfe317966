// Stand-in for Flutter's PlatformPlugin: keeps the delegate that Dart's SystemNavigator.pop reaches.
package io.flutter.plugin.platform;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    private PlatformPluginDelegate delegate;

    public PlatformPlugin(Activity activity, PlatformChannel channel, PlatformPluginDelegate delegate) {
        this.delegate = delegate;
    }

    /** What Dart's SystemNavigator.pop does; false once destroyed. */
    public boolean popSystemNavigator() {
        return delegate != null && delegate.popSystemNavigator();
    }

    public void destroy() {
        delegate = null;
    }

    public interface PlatformPluginDelegate {
        boolean popSystemNavigator();
    }
}
