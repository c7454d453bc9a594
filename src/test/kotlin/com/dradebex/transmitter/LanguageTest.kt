/*
 * Robolectric test that walks the language picker through German, Japanese, Arabic and back to
 * Auto. It checks that the screen text, the notification channel name and the layout direction
 * follow each choice, that the choice survives a restart, and that the view model object is kept.
 */
package com.dradebex.transmitter

import android.app.NotificationManager
import android.util.LayoutDirection
import com.dradebex.transmitter.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private val host = AndroidHost()

    @After
    fun close() = host.close()

    /**
     * The name is read back from the system, so it shows whatever refreshNotificationChannel last
     * wrote.
     */
    private fun channelName() =
        host.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(App.CHANNEL_ID).name.toString()

    @Test
    fun pickedLanguageIsSavedAndTheScreenComesBackInIt() {
        val viewModel = host.viewModel
        host.click("Language: Auto")
        for (name in listOf("English", "简体中文", "繁體中文", "日本語", "Español", "Français", "Deutsch", "한국어", "Русский", "Português", "Italiano", "العربية")) {
            assertTrue(name, host.shows(name))
        }
        host.click("Deutsch")
        host.waitFor("German") { host.shows("Übertragung starten") && host.shows("Sprache: Deutsch") }
        assertEquals("Übertragung", channelName())
        // Getting the same instance back shows that the language switch kept the screen's state.
        assertSame(viewModel, host.viewModel)
        host.click("Erlauben")
        // With no dongle attached, tapping grant logs a message under the MainViewModel tag, and
        // that message is already in German.
        assertEquals("Kein USB-Empfänger, dem die Berechtigung erteilt werden kann", ShadowLog.getLogsForTag("MainViewModel").last().msg)

        host.click("Sprache: Deutsch")
        host.click("日本語")
        host.waitFor("Japanese") { host.shows("送信開始") }
        host.restart()
        assertTrue(host.shows("送信開始") && host.shows("言語: 日本語"))

        host.click("言語: 日本語")
        host.click("العربية")
        host.waitFor("Arabic") { host.shows("بدء البث") }
        assertEquals(LayoutDirection.RTL, host.activity.resources.configuration.layoutDirection)

        host.click("اللغة: العربية")
        host.click("تلقائي")
        host.waitFor("back to the system's English") { host.shows("Start streaming") && host.shows("Language: Auto") }
        assertEquals("Streaming", channelName())
    }
}
