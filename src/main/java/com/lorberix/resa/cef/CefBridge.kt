package com.lorberix.resa.cef

import android.webkit.JavascriptInterface

// The page-to-native channel for one browser. Exposed to the page as
// `__resaCefBridge` and called by the page shim; every call is passed to
// CefHost with this browser's id.
internal class CefBridge(private val browserId: Int) {
    /**
     * The page calls these on a WebView background thread, so CefHost receives them off the main
     * thread.
     */
    @JavascriptInterface
    fun emit(json: String?) = CefHost.pageEmit(browserId, json)

    @JavascriptInterface
    fun setFocus(hasFocus: Boolean) = CefHost.pageFocus(browserId, hasFocus)

    @JavascriptInterface
    fun hide(hidden: Boolean) = CefHost.pageHide(browserId, hidden)
}
