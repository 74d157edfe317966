// Stand-in for Flutter's FlutterLoader: the bundle path of the compiled Dart code.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
