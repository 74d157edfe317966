package com.lorberix.resa.cef

import android.content.Context

// A fixed page viewport that fits cssHeight CSS px into the view height.
// The CSS width is the view width at that scale, and zoom is pinned to the
// same scale so the page cannot be re-zoomed.
internal class CefViewport private constructor(
    /** CSS px the viewport maps to the view width. */
    val cssWidth: Int,
    /** Page scale that fits cssHeight CSS px into the view height. */
    val pageScale: Float,
    private val density: Float,
) {
    /** The viewport meta content for this fit. */
    val content: String
        get() = "width=$cssWidth, initial-scale=$pageScale, minimum-scale=$pageScale, " +
            "maximum-scale=$pageScale, user-scalable=no"

    /** The page scale as WebView's integer initial-scale percentage. */
    val initialScalePercent: Int
        get() = Math.round(pageScale * density * 100f)

    /** Native script that applies content to the page; empty when the native library is missing. */
    val script: String
        get() = try {
            CefHost.nativeViewportScript(content)
        } catch (e: UnsatisfiedLinkError) {
            ""
        }

    companion object {
        /** Null when the view is already at least cssHeight CSS px tall. */
        fun of(context: Context, widthPx: Int, heightPx: Int, cssHeight: Int): CefViewport? {
            val dm = context.resources.displayMetrics
            // A zero density would divide by zero below, so 1 stands in.
            val density = if (dm.density > 0f) dm.density else 1f
            var width = widthPx
            var height = heightPx
            if (width <= 0 || height <= 0) {
                // Before layout, fall back to the display's landscape axes.
                width = maxOf(dm.widthPixels, dm.heightPixels)
                height = minOf(dm.widthPixels, dm.heightPixels)
            }
            // Null when no downscale is needed: 1080 px at density 2.625 is about 411 CSS px, so
            // cssHeight 360 returns null.
            if (height <= 0 || height / density >= cssHeight) return null
            val scale = height.toFloat() / cssHeight
            // Example: 1600x720 px, density 2, cssHeight 480 gives scale 1.5 device px per CSS px,
            // cssWidth 1067 and pageScale 0.75.
            return CefViewport(Math.round(width / scale), scale / density, density)
        }
    }
}
