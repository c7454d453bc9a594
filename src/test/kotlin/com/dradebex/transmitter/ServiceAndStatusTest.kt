/*
 * Checks the foreground notification and live indicators during a LAN stream, and the log panel's
 * size cap. JUnit makes a new instance per test, so each test gets its own AndroidHost and
 * ReceiverStandIn, both closed in close().
 */
package com.dradebex.transmitter

import android.app.NotificationManager
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.stubs.AndroidHost
import com.dradebex.transmitter.stubs.Dongle
import com.dradebex.transmitter.stubs.ReceiverStandIn
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceAndStatusTest {
    private val host = AndroidHost()
    private val rx = ReceiverStandIn()

    @After
    fun close() {
        host.close()
        rx.close()
    }

    private fun state() = host.viewModel.uiState.value

    /**
     * Reads the notifications posted so far through Robolectric's shadow of the
     * NotificationManager.
     */
    private fun notifications() =
        shadowOf(host.activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun serviceAndLiveStatusFollowTheStream() {
        val dongle = Dongle()
        dongle.attach(permission = true)
        host.type("Target IP", "10.98.0.2")
        host.type("Port", "19900")
        host.click("Start streaming")
        // The host creates and starts the service only when run() delivers the recorded
        // startService, so this waits for exactly one notification.
        host.waitFor("notification") { notifications().size == 1 }
        val notification = notifications()[0]
        assertEquals(App.CHANNEL_ID, notification.channelId)
        assertEquals("LAN link to 10.98.0.2:19900", notification.extras.getString("android.text"))
        assertEquals("Dradebex Transmitter", notification.extras.getString("android.title"))

        val feeder = thread { repeat(1000) { dongle.feed(frame(it % 50)); Thread.sleep(2) } }
        host.waitFor("LEDs and cards") {
            // The frame rate is looked for as printed with no decimals, e.g. 42.3 as "42", and
            // some card must show a non-zero one-decimal number.
            state().isActivityDetected && state().isUdpActive && state().isStreamRunning &&
                host.shows(String.format("%.0f", state().packetsPerSecond)) && host.texts().any { it.matches(Regex("\\d+\\.\\d")) && it != "0.0" }
        }
        feeder.join()
        host.click("Stop streaming")
        // Waits for the host to deliver the stop and the notification to go.
        host.waitFor("stopped") { notifications().isEmpty() }
        assertFalse(state().isActivityDetected || state().isUdpActive || state().isStreamRunning)
        assertTrue(host.shows("Standby") && host.shows("--"))
        assertEquals(MessageSeverity.SUCCESS, state().statusMessage.severity)
    }

    @Test
    fun logPanelKeepsAtMost201Entries() {
        Dongle().attach(permission = true)
        host.waitFor("connected") { host.shows("USB receiver connected") }
        // Each rescan with the receiver present logs it found and opened.
        repeat(105) { host.viewModel.scanUsbDevice() }
        // Gives the posted log updates 100 ms of looper time before the state is read.
        host.run(100)
        val logs = state().logs
        // 105 rescans add well over 201 entries, so exactly 201 shows older entries are dropped,
        // and the last line shows the newest is kept.
        assertEquals(201, logs.size)
        assertTrue(host.logLines().last().endsWith("USB receiver opened (IN 0x84, OUT 0x05)"))
        assertEquals(MessageSeverity.SUCCESS, logs.last().message.severity)
    }
}
