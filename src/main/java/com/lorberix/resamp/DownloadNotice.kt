package com.lorberix.resamp

import android.content.Context
import android.content.Intent
import android.os.Build

/** Process-wide handle on the keep-alive service: who wants it and control of it. */
internal object DownloadNotice {

    /**
     * Shows the persistent notice with an indeterminate progress bar. Sets the
     * process-global flag first so the service self-removes if it starts a beat
     * later, and delivers updates directly when it is already up.
     */
    fun start(context: Context, title: String) {
        DownloadService.wanted = true
        // show returns Unit, so this returns only when a live instance exists. Otherwise the
        // service is started below.
        DownloadService.instance?.show(title, -1)?.let { return }

        val intent = Intent(context, DownloadService::class.java)
            .setAction(DownloadService.ACTION_START)
            .putExtra(DownloadService.EXTRA_TITLE, title)
            .putExtra(DownloadService.EXTRA_PROGRESS, -1)
        try {
            // A service started this way must call startForeground soon after, which
            // onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        } catch (_: RuntimeException) {
            // The service could not be started; carry on without the notice.
            DownloadService.wanted = false
        }
    }

    /** Updates the notice progress (0..100), or -1 for indeterminate. No-op when asked off. */
    fun update(context: Context, title: String, progress: Int) {
        // Ignored before start and after stop or a timeout.
        if (!DownloadService.wanted) return
        DownloadService.instance?.show(title, progress)
    }

    /** Stops the notice when the download is done, even if the service starts late. */
    fun stop(context: Context) {
        // Cleared before finish so a start command still in flight sees it and stops itself.
        DownloadService.wanted = false
        DownloadService.instance?.finish()
    }
}
