/*
 * Application class that stores the single live instance and, at each process start, creates the
 * low-importance notification channel that the foreground service posts to.
 */
package com.dradebex.transmitter

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.dradebex.transmitter.core.LocaleHelper

class App : Application() {
    companion object {
        const val CHANNEL_ID = "dradebex_transmitter"

        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        refreshNotificationChannel()
    }

    /**
     * Creates the notification channel, or renames an existing one, in the saved language.
     */
    fun refreshNotificationChannel() {
        // The strings are read from the saved-locale context rather than from this, so the channel
        // follows the app's chosen language instead of the system's.
        val localized = LocaleHelper.apply(this)
        val channel = NotificationChannel(
            CHANNEL_ID,
            localized.getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = localized.getString(R.string.channel_description)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
