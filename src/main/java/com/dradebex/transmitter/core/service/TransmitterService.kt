/*
 * Foreground service that posts one ongoing notification on the app's channel, with text built
 * from the mode and target in the start intent. It offers no binding, and the system does not
 * restart it if it is killed.
 */
package com.dradebex.transmitter.core.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.dradebex.transmitter.App
import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.LocaleHelper

/**
 * Keeps the app in the foreground with a notification while a link is up.
 */
class TransmitterService : Service() {
    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_TARGET = "target"
        private const val NOTIFICATION_ID = 1
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context in the saved locale makes every getString call in this service
        // return the app's chosen language.
        super.attachBaseContext(LocaleHelper.apply(newBase))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mode = intent?.getStringExtra(EXTRA_MODE)
        val target = intent?.getStringExtra(EXTRA_TARGET)
        // The detailed text needs both extras; a null intent or a missing extra gives the
        // initializing text.
        val text = if (mode != null && target != null) {
            getString(R.string.notification_details, mode, target)
        } else {
            getString(R.string.notification_initializing)
        }
        val notification = Notification.Builder(this, App.CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .build()
        // The id is fixed, so a later start command replaces the notification rather than adding a
        // second one.
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
