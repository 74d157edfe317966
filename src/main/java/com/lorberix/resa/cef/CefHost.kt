package com.lorberix.resa.cef

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream

/**
 * The engine's in-game browsers: one CefWebView per browser id, laid over the game view. The
 * engine drives them through the entry points below, from any thread; views are touched on the
 * main thread only. What pages send, load results and lost renderers go to the engine's natives.
 */
object CefHost {
    private const val TAG = "ReSA.Cef"
    /** Pages reach the game's local resources under this origin; they cannot read files. */
    private const val LOCAL_ORIGIN = "https://resa.local/"

    private val main = Handler(Looper.getMainLooper())
    private val views = HashMap<Int, CefWebView>()
    private val cssHeights = HashMap<Int, Int>()
    private var layer: ViewGroup? = null
    @Volatile
    private var localRoot: File? = null
    @Volatile
    private var overlayInput = false
    private var pageDraws = 0L

    /** Redraw rates of non-external views shortly after a touch and otherwise (0: unthrottled). */
    val touchFps: Int = systemProperty("debug.resa.cef.touch_fps", 60)
    val idleFps: Int = systemProperty("debug.resa.cef.idle_fps", 30)
    /** Every console line of every page is logged when debug.resa.cef.console is 1. */
    val logAllConsole: Boolean = systemProperty("debug.resa.cef.console", 0) == 1

    /** The page's side of the bridge: window.resa.emit/on/focus/hide over __resaCefBridge. */
    val pageShim: String = """
        (function () {
          if (window.resa || !window.__resaCefBridge) return;
          var bridge = window.__resaCefBridge, listeners = [];
          window.resa = {
            emit: function (event) { bridge.emit(JSON.stringify(event)); },
            on: function (listener) { listeners.push(listener); },
            focus: function (hasFocus) { bridge.setFocus(!!hasFocus); },
            hide: function (hidden) { bridge.hide(!!hidden); }
          };
          window.__resaCefDispatch = function (json) {
            var event = JSON.parse(json);
            listeners.forEach(function (listener) { listener(event); });
          };
        })();
    """.trimIndent()

    private fun systemProperty(key: String, default: Int): Int = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, key, default) as Int
    } catch (t: Throwable) {
        default
    }

    /** Browsers are added to this layer, above what it already holds. */
    @JvmStatic
    fun attach(container: ViewGroup) {
        layer = container
        localRoot = container.context.getExternalFilesDir(null)?.let { File(it, "SAMP/cef") }
    }

    /** Called on the main thread when the game window goes: every browser goes with it. */
    @JvmStatic
    fun detach() {
        views.keys.toList().forEach(::remove)
        layer = null
    }

    @JvmStatic
    fun create(browserId: Int, url: String, cssHeight: Int) {
        main.post { open(browserId, url, cssHeight) }
    }

    private fun open(browserId: Int, url: String, cssHeight: Int) {
        val container = layer ?: run {
            Log.w(TAG, "browser $browserId: no game window")
            return
        }
        remove(browserId)
        val viewport = if (cssHeight > 0) {
            CefViewport.of(container.context, container.width, container.height, cssHeight)
        } else null
        val view = CefWebView(container.context, browserId, viewport)
        // While the overlay holds input, browsers take no touches.
        view.setOnTouchListener { _, _ -> overlayInput }
        container.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        views[browserId] = view
        cssHeights[browserId] = cssHeight
        view.open(url)
    }

    @JvmStatic
    fun load(browserId: Int, url: String) = withView(browserId) { it.open(url) }

    /** Delivers an engine event to the page's listeners. */
    @JvmStatic
    fun emit(browserId: Int, json: String) {
        if (json.isEmpty()) {
            Log.w(TAG, "browser $browserId: empty event dropped")
            return
        }
        withView(browserId) {
            it.evaluateJavascript("window.__resaCefDispatch && window.__resaCefDispatch(${JSONObject.quote(json)})", null)
        }
    }

    @JvmStatic
    fun hide(browserId: Int, hidden: Boolean) = withView(browserId) { setHidden(it, hidden) }

    private fun setHidden(view: CefWebView, hidden: Boolean) {
        view.hiddenBySamp = hidden
        // Invisible, not gone: a hidden browser keeps its size, so a new view still loads its page.
        view.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }

    @JvmStatic
    fun destroy(browserId: Int) = withView(browserId) { remove(browserId) }

    private fun withView(browserId: Int, action: (CefWebView) -> Unit) {
        main.post {
            val view = views[browserId]
            if (view != null) action(view) else Log.w(TAG, "unknown browser $browserId")
        }
    }

    private fun remove(browserId: Int) {
        val view = views.remove(browserId) ?: return
        cssHeights.remove(browserId)
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    @JvmStatic
    fun setOverlayInput(overlayHoldsInput: Boolean) {
        overlayInput = overlayHoldsInput
    }

    fun pageEmit(browserId: Int, json: String?) {
        if (json.isNullOrEmpty()) return
        nativePageEmit(browserId, json)
    }

    fun pageFocus(browserId: Int, hasFocus: Boolean) = nativePageFocus(browserId, hasFocus)

    fun pageHide(browserId: Int, hidden: Boolean) = nativePageHide(browserId, hidden)

    fun loaded(browserId: Int, status: Int) = nativeLoaded(browserId, status)

    fun countPageDraw() {
        pageDraws++
    }

    /** The dead view goes; the browser comes back at its last URL, hidden if the engine hid it. */
    internal fun onRendererGone(view: CefWebView) {
        val id = view.browserId
        if (views[id] !== view) return
        val cssHeight = cssHeights[id] ?: 0
        remove(id)
        Log.w(TAG, "browser $id: renderer gone")
        nativeRendererGone(id)
        view.lastUrl?.let { open(id, it, cssHeight) }
        if (view.hiddenBySamp) views[id]?.let { setHidden(it, true) }
    }

    /** Local resources from the game's SAMP/cef folder; null lets the view load any other URL. */
    fun resourceResponse(url: String): WebResourceResponse? {
        if (!url.startsWith(LOCAL_ORIGIN)) return null
        val root = localRoot?.canonicalFile ?: return null
        val path = Uri.decode(url.substring(LOCAL_ORIGIN.length).substringBefore('?').substringBefore('#'))
        val file = File(root, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, "".byteInputStream())
        }
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        return WebResourceResponse(mime, null, FileInputStream(file))
    }

    @JvmStatic
    external fun nativeViewportScript(content: String): String

    @JvmStatic
    private external fun nativePageEmit(browserId: Int, json: String)

    @JvmStatic
    private external fun nativePageFocus(browserId: Int, hasFocus: Boolean)

    @JvmStatic
    private external fun nativePageHide(browserId: Int, hidden: Boolean)

    @JvmStatic
    private external fun nativeLoaded(browserId: Int, status: Int)

    @JvmStatic
    private external fun nativeRendererGone(browserId: Int)
}
