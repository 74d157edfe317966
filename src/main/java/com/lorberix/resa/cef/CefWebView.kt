package com.lorberix.resa.cef

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.view.ActionMode
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

// One guest web view per browser id. It is not focusable and offers no
// long-press, selection, zoom or accessibility affordances; the page is
// driven through the page shim and the bridge.
//
// Redraws of non-external views are throttled to the host's idle fps, or
// its touch fps shortly after a touch.
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class CefWebView(
    context: Context,
    val browserId: Int,
    private val viewport: CefViewport?,
) : WebView(context) {

    var lastUrl: String? = null
        private set
    /** External views are drawn by the host and bypass the redraw throttle. */
    var external: Boolean = false
    var hiddenBySamp: Boolean = false
    private var pendingUrl: String? = null
    private var consoleLines = 0
    val documentStart: Boolean
    private var status = 200
    /**
     * Calls super directly so the throttle does not see this redraw, then clears the flag so the
     * next invalidate can pass or queue again.
     */
    private val queuedInvalidate = Runnable {
        invalidateQueued = false
        lastInvalidateNs = System.nanoTime()
        super.invalidate()
    }

    init {
        // Transparent so an undrawn region shows the host surface.
        setBackgroundColor(Color.TRANSPARENT)
        setFocusable(false)
        setFocusableInTouchMode(false)
        setLongClickable(false)
        setOnLongClickListener { true }
        setHapticFeedbackEnabled(false)
        setSoundEffectsEnabled(false)
        overScrollMode = OVER_SCROLL_NEVER
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportMultipleWindows(false)
            loadWithOverviewMode = false
            // Only with a viewport is the page's viewport meta width honoured.
            useWideViewPort = viewport != null
            textZoom = 100
            setGeolocationEnabled(false)
        }
        viewport?.initialScalePercent?.let { setInitialScale(it) }

        // The name must match the one the page shim calls.
        addJavascriptInterface(CefBridge(browserId), "__resaCefBridge")
        // Where supported, install the shim and viewport before any page
        // script runs; otherwise the page callbacks below inject them.
        documentStart = try {
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT,
                )
            ) {
                // The "*" rule matches every origin, so each page that loads gets the shim.
                WebViewCompat.addDocumentStartJavaScript(this, CefHost.pageShim, setOf("*"))
                viewport?.let {
                    WebViewCompat.addDocumentStartJavaScript(this, it.script, setOf("*"))
                }
                true
            } else {
                false
            }
        } catch (e: Throwable) {
            false
        }

        webViewClient = Client()
        webChromeClient = Chrome()
        // Downloads are ignored.
        setDownloadListener { _, _, _, _, _ -> }
    }

    /** Loads url now, or once the view has a size. */
    fun open(url: String) {
        // Recorded even when the load is deferred until the view has a size.
        lastUrl = url
        if (width > 0 && height > 0) {
            pendingUrl = null
            loadUrl(url)
        } else {
            pendingUrl = url
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Open a page that was waiting for a size.
        val url = pendingUrl
        if (url != null && w > 0 && h > 0) {
            pendingUrl = null
            // Posted so the load runs after the current layout pass, not inside onSizeChanged.
            post { loadUrl(url) }
        }
    }

    override fun draw(canvas: Canvas) {
        // Every hardware frame of an external view is new guest output;
        // other views count toward the host's page draw statistics.
        if (external && canvas.isHardwareAccelerated) {
            // Volatile because the flag can be read from another thread.
            frameDirty = true
        }
        if (!external && canvas.isHardwareAccelerated) CefHost.countPageDraw()
        super.draw(canvas)
    }

    /** Set when a hardware frame of an external view has been drawn. */
    @Volatile
    var frameDirty = false

    /** Coalescer: returns true if this invalidation should be suppressed. */
    private fun throttledInvalidate(): Boolean {
        // A detached view is never throttled, so no delayed redraw is posted before the view has a
        // window.
        if (external || !isAttachedToWindow) return false
        val now = System.nanoTime()
        val fps = if (now < touchUntilNs) CefHost.touchFps else CefHost.idleFps
        if (fps <= 0) return false // no throttle
        val minIntervalNs = 1_000_000_000L / fps
        val wait = minIntervalNs - (now - lastInvalidateNs)
        // A pending queued redraw is never bypassed, even once the interval has passed, so at most
        // one redraw lands per interval. At 30 fps the interval is 33.3 ms; 10 ms after the last
        // redraw, one is queued 23 ms out.
        if (wait <= 0 && !invalidateQueued) {
            lastInvalidateNs = now
            return false // allow immediate
        }
        if (!invalidateQueued) {
            invalidateQueued = true
            // Integer division truncates to whole ms; the floor of 1 keeps a sub-millisecond wait
            // from posting with zero delay.
            postDelayed(queuedInvalidate, (wait / 1_000_000).coerceAtLeast(1))
        }
        return true
    }

    // Touch raises the redraw rate to touchFps for a short while.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch event, moves included, extends the window, so a drag keeps the touch rate
        // throughout.
        touchUntilNs = System.nanoTime() + 600_000_000L // 600 ms at touchFps
        return super.dispatchTouchEvent(ev)
    }

    override fun invalidate() { if (!throttledInvalidate()) super.invalidate() }
    override fun postInvalidateOnAnimation() { if (!throttledInvalidate()) super.postInvalidateOnAnimation() }
    private var touchUntilNs = 0L
    private var lastInvalidateNs = 0L
    private var invalidateQueued = false

    // Suppress the system long-press action.
    override fun performLongClick(): Boolean = false

    // WebView's built-in text action bar is a copy/paste affordance, not
    // game input. Keep selection-driven code paths from snapping it open.
    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? = null
    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? = null

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Reset for each navigation; only main-frame errors below change it before
            // onPageFinished reports it.
            status = 200
            if (!documentStart) {
                // Without document-start scripts, inject the shim and
                // viewport as early as possible.
                view.evaluateJavascript(CefHost.pageShim, null)
                viewport?.let { view.evaluateJavascript(it.script, null) }
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            if (request.isForMainFrame) status = errorResponse.statusCode
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // A network-level failure has no HTTP code, so 0 is reported.
            if (request.isForMainFrame) status = 0
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (!documentStart) {
                view.evaluateJavascript(CefHost.pageShim, null)
            }
            // Report the main-frame status once a real page has finished.
            if (url != null && url != "about:blank") {
                CefHost.loaded(browserId, status)
            }
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            // Hand the crashed view to the host instead of letting the app die.
            CefHost.onRendererGone(this@CefWebView)
            // Returning true obliges the app to stop using this WebView.
            return true
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? = CefHost.resourceResponse(request.url.toString())

        // Every navigation loads in place.
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean =
            false
    }

    private inner class Chrome : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            // Per-browser cap: 20 lines, errors up to 200, unless
            // CefHost.logAllConsole is set.
            consoleLines += 1
            if (!CefHost.logAllConsole && consoleLines > 20 &&
                (message.messageLevel() != ConsoleMessage.MessageLevel.ERROR || consoleLines > 200)
            ) {
                if (consoleLines == 21) {
                    Log.i(
                        "ReSA.Cef",
                        "browser $browserId console: further lines dropped " +
                            "(setprop debug.resa.cef.console 1 keeps them)",
                    )
                }
                // Returning true also keeps WebView from logging the message itself.
                return true
            }
            Log.i(
                "ReSA.Cef",
                "browser $browserId console: ${message.message()} " +
                    "(${message.sourceId()}:${message.lineNumber()})",
            )
            return true
        }
    }
}
