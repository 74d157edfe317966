/*
 * Keeps a download notice in the foreground, publishing its one live object in the companion's
 * instance field so other code can call show and finish on it directly. onStartCommand builds the
 * first notification, enters the foreground, then stops again if the companion's wanted flag is
 * already cleared. Callers set wanted before starting the service and clear it before stopping, so
 * the flag settles late starts. show reposts under the same id, while finish unpublishes the
 * service, removes the notice and stops it.
 */
package com.lorberix.resamp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps a persistent download notice up, updates it on
 * demand, and stops itself when told.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Clears the field only while it still points here, so a newer instance is not
        // unpublished.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra(EXTRA_TITLE)
            ?: applicationInfo.loadLabel(packageManager).toString()
        val progress = intent?.getIntExtra(EXTRA_PROGRESS, -1) ?: -1
        // finish clears instance, but a later start command can still reach this object before it
        // is destroyed; republishing here lets direct updates reach it again.
        instance = this
        startForegroundCompat(buildNotification(title, progress))
        // The flag is flipped before start is delivered, so a service that came
        // too late for a cancelled download shows its first notification, sees
        // the flag cleared, and takes itself down again.
        if (!wanted) finish()
        // The system will not recreate the service after killing it, so no stale notice returns
        // with a null intent.
        return START_NOT_STICKY
    }

    // The foreground-service time limit was reached: drop the notice and stop.
    override fun onTimeout(startId: Int, fgsType: Int) {
        wanted = false
        finish()
    }

    internal fun show(title: String, progress: Int) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(title, progress))
    }

    internal fun finish() {
        // Clearing this first turns later DownloadNotice.update calls into no-ops.
        if (instance === this) instance = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startForegroundCompat(notification: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (_: RuntimeException) {
            // When entering the foreground fails, the service just stops; onStartCommand still
            // runs its wanted check afterwards.
            stopSelf()
        }
    }

    private fun buildNotification(title: String, progress: Int): Notification {
        ensureChannel()

        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // Brings an existing activity forward rather than stacking a new copy.
        launch?.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val pending = launch?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL)
        else
            @Suppress("DEPRECATION") Notification.Builder(this))
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setProgress(100, progress.coerceAtLeast(0), progress < 0)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is only created once, so the settings below take effect only on that first
        // creation.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                enableVibration(false)
            },
        )
    }

    companion object {
        const val ACTION_START = "com.lorberix.resamp.download.START"
        const val ACTION_UPDATE = "com.lorberix.resamp.download.UPDATE"
        const val ACTION_STOP = "com.lorberix.resamp.download.STOP"
        const val EXTRA_TITLE = "title"
        const val EXTRA_PROGRESS = "progress"

        /**
         * One fixed id for startForeground and show, so every update replaces the same notice.
         */
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL = "downloads"

        /** Whether keeping the notice up is currently wanted. */
        internal var wanted = false

        internal var instance: DownloadService? = null
    }
}
