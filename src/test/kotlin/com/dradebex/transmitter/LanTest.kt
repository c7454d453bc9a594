/*
 * End-to-end Robolectric tests of the LAN path through the real screen. AndroidHost runs the
 * activity and view model, ReceiverStandIn answers on the network, and a Dongle is attached, fed
 * frames and read back for writes. Tests act only through visible labels and typed text, then read
 * uiState or what the other sides saw. Each test gets fresh instances, which are closed
 * afterwards.
 */
package com.dradebex.transmitter

import com.dradebex.transmitter.stubs.AndroidHost
import com.dradebex.transmitter.stubs.Dongle
import com.dradebex.transmitter.stubs.ReceiverStandIn
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanTest {
    private lateinit var host: AndroidHost
    private lateinit var rx: ReceiverStandIn

    @Before
    fun start() {
        host = AndroidHost()
        rx = ReceiverStandIn()
    }

    @After
    fun close() {
        host.close()
        rx.close()
    }

    private fun state() = host.viewModel.uiState.value

    @Test
    fun helloIsListedAnsweredAndFillsTheDefaultTargetOnce() {
        rx.hello()
        // One hello produces both the listing and the ack, and the first receiver heard fills the
        // empty target fields.
        host.waitFor("receiver listed") { host.shows("StandInRX (10.98.0.2:19900)") && rx.acks.isNotEmpty() }
        assertEquals("10.98.0.2" to "19900", state().lanTargetIp to state().lanTargetPort)
        assertTrue(rx.acks[0].startsWith("DRADEBEX_PULL_ACK|") && rx.acks[0].endsWith("|19800"))
        host.waitFor("a beacon") { rx.beacons.any { it.startsWith("DRADEBEX_TX|") && it.endsWith("|19800") } }

        // Once an IP has been typed, a later hello with a new port updates only the list and
        // leaves the fields alone. Tapping the row is the only way to take the new values.
        host.type("Target IP", "10.98.0.9")
        rx.hello(port = 19950)
        host.waitFor("relisted") { host.shows("StandInRX (10.98.0.2:19950)") }
        assertEquals("10.98.0.9" to "19900", state().lanTargetIp to state().lanTargetPort)
        host.click("Tap to fill")
        assertEquals("10.98.0.2" to "19950", state().lanTargetIp to state().lanTargetPort)
    }

    @Test
    fun targetFieldsKeepDigitsAndSurviveARestart() {
        host.type("Target IP", "10.98.0.7")
        // Non-digits are stripped, so 19a9-05 keeps 19905.
        host.type("Port", "19a9-05")
        assertEquals("19905", state().lanTargetPort)
        host.restart()
        assertTrue(host.shows("10.98.0.7") && host.shows("19905"))
    }

    @Test
    fun streamingForwardsFramesMeasuresLatencyAndTakesCommands() {
        val dongle = Dongle()
        dongle.attach(permission = true)
        host.waitFor("connected") { host.shows("USB receiver connected") }
        host.type("Target IP", "10.98.0.2")
        host.type("Port", "19900")
        host.click("Start streaming")
        assertEquals("Streaming over LAN", host.status())
        // 1500 frames about 2 ms apart keep the stream running long enough to see rates, latency
        // and commands.
        val feeder = thread {
            for (n in 0 until 1500) {
                dongle.feed(frame(n % 100))
                Thread.sleep(2)
            }
        }
        host.waitFor("rates") { state().packetsPerSecond > 50 && state().isActivityDetected && state().isUdpActive }
        assertTrue(rx.datagrams.get() > 0 && rx.lastData.size == 36 && rx.lastData[0] == 0xAE.toByte())
        assertTrue(host.shows("KB/s") && state().bytesPerSecond > 1.0)
        host.waitFor("latency") { state().roundTripLatencyMs >= 0 }

        val command = byteArrayOf(0x10, 0x20, 0x30)
        // A command reaches the dongle whether it is sent to data port + 1 (19801) or to the
        // target's port + 1 (19901), and each one lights the CMD LED for a while.
        rx.command(command, 19801)
        host.waitFor("CMD lit") { state().isCmdLedActive }
        host.waitFor("command at OUT") { dongle.takeWritten().contentEquals(command) }
        rx.command(command, 19901)
        host.waitFor("command on port+1") { dongle.takeWritten().contentEquals(command) }
        host.waitFor("CMD off") { !state().isCmdLedActive }

        feeder.join()
        rx.answerPings = false
        // Once pings go unanswered, latency returns below zero and the screen shows --; up to 9 s
        // is allowed.
        host.waitFor("latency reset", 9_000) { state().roundTripLatencyMs < 0 && host.shows("--") }
        host.click("Stop streaming")
        assertEquals("Stopped; USB receiver ready", host.status())
        assertFalse(state().isStreaming || state().isUdpActive)
    }

    @Test
    fun startRefusesAnEmptyIpAndReservedPorts() {
        host.type("Target IP", " ")
        host.click("Start streaming")
        assertTrue(host.logLines().last().endsWith("Enter the target IP first"))
        host.type("Target IP", "10.98.0.2")
        // Each of these four ports is refused with the same status, and streaming never starts.
        for (port in listOf("19801", "19802", "0", "65535")) {
            host.type("Port", port)
            host.click("Start streaming")
            assertEquals("Invalid port: use 1 to 65534, except 19801 and 19802", host.status())
            assertFalse(state().isStreaming)
        }
    }

    @Test
    fun p2pTabStopsDiscoveryLanRestartsItAndStreamingLocksTheMode() {
        host.click("P2P")
        assertTrue(host.shows("Room code"))
        rx.hello()
        // While P2P is shown, hellos get no ack for a whole second; back on LAN they are answered
        // again.
        host.run(1000)
        assertTrue(rx.acks.isEmpty())
        host.click("LAN")
        rx.hello()
        host.waitFor("answered") { rx.acks.isNotEmpty() }

        host.click("Start streaming")
        // Tapping P2P during streaming leaves the mode at LAN.
        host.click("P2P")
        assertEquals(com.dradebex.transmitter.ui.TransmissionMode.LAN, state().selectedMode)
        host.click("Stop streaming")
    }
}
