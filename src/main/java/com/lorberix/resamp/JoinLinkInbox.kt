package com.lorberix.resamp

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Bridges external `resa:` links into Flutter. */
object JoinLinkInbox {
    const val CHANNEL = "resa/links"
    private var pending: String? = null
    private var channel: MethodChannel? = null
    private var dartListening: Boolean = false

    fun attach(messenger: BinaryMessenger) {
        // Each new attach needs another initial call before links are pushed.
        dartListening = false
        channel = MethodChannel(messenger, CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                if (call.method == "initial") {
                    dartListening = true
                    // Hands over at most one link, then clears the slot.
                    result.success(pending)
                    pending = null
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        dartListening = false
    }

    /** Pushes a `resa:` link to Dart once it is listening; otherwise keeps
     *  it as the pending value that Dart pulls via `initial`. */
    fun receive(link: String) {
        // The prefix check ignores case, so "RESA:" links are accepted too.
        if (!link.startsWith("resa:", ignoreCase = true)) return
        val channel = this.channel
        if (channel != null && dartListening) {
            channel.invokeMethod("open", link)
        } else {
            // Only the latest link is held, and an earlier unread one is replaced.
            pending = link
        }
    }
}
