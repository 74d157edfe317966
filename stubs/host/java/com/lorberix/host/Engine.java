// Stand-in for the native game engine (a host: its library is not in this project). It holds the
// state that the engine's natives report, prints what the engine receives, and makes the calls the
// engine makes, when the console asks for them.
package com.lorberix.host;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorberix.resa.cef.CefHost;
import com.lorberix.resa.cef.CefWebView;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Engine {
    static PrintStream out = System.out;
    /** Whether the engine's native UI is attached to the overlay. */
    static boolean attached;
    static int mode;
    static int policy;
    static boolean spawnFocus;
    static RectF ui;
    static RectF voice;
    private static long nextScreenshot = 1;
    /** The screenshots whose completion the engine has received. */
    static final java.util.Set<Long> completed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private Engine() {
    }

    static void print(String line) {
        out.println("engine <- " + line);
    }

    static boolean inside(RectF region, float x, float y) {
        return region != null && x >= region.left && x < region.right && y >= region.top && y < region.bottom;
    }

    static void reset() {
        attached = false;
        mode = 0;
        policy = 0;
        spawnFocus = false;
        ui = null;
        voice = null;
        loaded.clear();
        scripts.clear();
        visible.clear();
        nextScreenshot = 1;
        completed.clear();
    }

    /**
     * A bottom-up RGBA frame: the top half of the picture is red and the bottom half blue, with a
     * white bar at the picture's top-left; as it arrives, the first row is the picture's bottom.
     * (Robolectric's native bitmaps take the bytes as BGRA, so there red and blue trade places.)
     */
    static byte[] frame(int width, int height) {
        byte[] rgba = new byte[width * height * 4];
        for (int row = 0; row < height; row++) {
            int pictureRow = height - 1 - row;
            for (int x = 0; x < width; x++) {
                int at = (row * width + x) * 4;
                boolean bar = pictureRow < height / 8 && x < width / 2;
                boolean top = pictureRow < height / 2;
                rgba[at] = (byte) (bar || top ? 255 : 0);
                rgba[at + 1] = (byte) (bar ? 255 : 0);
                rgba[at + 2] = (byte) (bar || !top ? 255 : 0);
                rgba[at + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    static long nextScreenshotId() {
        return nextScreenshot++;
    }

    /** Calls a static method of the mod loader's input bridge, as the engine does through JNI. */
    static Object input(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = Class.forName("com.lorberix.alloader.InputSystem").getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static final Map<View, String> loaded = new java.util.WeakHashMap<>();
    private static final Map<View, String> scripts = new java.util.WeakHashMap<>();
    private static final Map<View, Boolean> visible = new java.util.WeakHashMap<>();

    /** The engine's browser calls: create, load, emit, hide and destroy. */
    static void browser(String[] w, String line) {
        browserCall(w, line);
    }

    /**
     * What the pages got since last asked: the renderer starts each URL a view loads (the page's
     * start callbacks run), a view hidden or shown again and the last script run in each page are printed.
     */
    static void pages(List<CefWebView> views) {
        for (CefWebView view : views) {
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && !url.equals(loaded.put(view, url))) {
                out.println("page " + view.getBrowserId() + " <- load " + url);
                shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
            }
            boolean shown = view.getVisibility() == View.VISIBLE;
            if (shown != !Boolean.FALSE.equals(visible.put(view, shown))) {
                out.println("page " + view.getBrowserId() + (shown ? " shown" : " hidden"));
            }
            String script = shadowOf(view).getLastEvaluatedJavascript();
            if (script != null && !script.equals(scripts.put(view, script))) {
                out.println("page " + view.getBrowserId() + " <- " + script);
            }
        }
    }

    private static void browserCall(String[] w, String line) {
        int id = Integer.parseInt(w[3]);
        out.println("engine -> browser " + w[2] + " " + id);
        switch (w[2]) {
            case "create":
                CefHost.create(id, w[4], w.length > 5 ? Integer.parseInt(w[5]) : 0);
                return;
            case "load":
                CefHost.load(id, w[4]);
                return;
            case "emit":
                String[] parts = line.trim().split("\\s+", 5);
                CefHost.emit(id, parts.length > 4 ? parts[4] : "");
                return;
            case "hide":
                CefHost.hide(id, w[4].equals("1"));
                return;
            case "destroy":
                CefHost.destroy(id);
                return;
            default:
                out.println("unknown browser command " + w[2]);
        }
    }

    static CefWebView browserView(Activity game, int browserId) {
        for (CefWebView view : Console.views(game, CefWebView.class)) {
            if (view.getBrowserId() == browserId) return view;
        }
        return null;
    }

    /** A main-frame request of the renderer for a URL. */
    static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    /** The renderer answers the main frame with an HTTP error. */
    static void httpError(WebView view, int status) {
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, new Request(String.valueOf(view.getUrl())),
                new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
    }

    static RenderProcessGoneDetail goneDetail() {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    /** The mod loader's text input calls, as it makes them through JNI. */
    static void inputCommand(String[] w, String line, PrintStream out) throws ReflectiveOperationException {
        Class<?>[] none = new Class<?>[0];
        switch (w[2]) {
            case "init":
                input("init", none);
                return;
            case "start": {
                // start <text> [multiline] [<cursor>]
                int last = w.length;
                int cursor = 0;
                if (last > 4 && w[last - 1].matches("-?\\d+")) cursor = Integer.parseInt(w[--last]);
                boolean multiline = last > 4 && w[last - 1].equals("multiline");
                if (multiline) last--;
                String text = String.join(" ", java.util.Arrays.copyOfRange(w, 3, Math.max(3, last)));
                input("startInput", new Class<?>[] {String.class, boolean.class, int.class}, text, multiline, cursor);
                return;
            }
            case "status":
                out.println("engine <- input status " + input("getStatus", none));
                return;
            case "text":
                out.println("engine <- input text \"" + input("getText", none) + "\"");
                return;
            case "set":
                input("setText", new Class<?>[] {String.class}, line.trim().split("\\s+", 4).length > 3
                        ? line.trim().split("\\s+", 4)[3] : "");
                return;
            case "select":
                input("setSelection", new Class<?>[] {int.class, int.class}, Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                return;
            case "selection": {
                long packed = (Long) input("getSelection", none);
                out.println("engine <- input selection " + (packed >> 32) + " " + (int) packed);
                return;
            }
            case "end":
                input("endInput", new Class<?>[] {int.class}, Integer.parseInt(w[3]));
                return;
            default:
                out.println("unknown input command " + w[2]);
        }
    }

    /** The user closes the soft keyboard. */
    static void imeHidden(Activity activity) {
        android.view.inputmethod.InputMethodManager imm =
                activity.getSystemService(android.view.inputmethod.InputMethodManager.class);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
