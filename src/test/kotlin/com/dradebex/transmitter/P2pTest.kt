/*
 * Drives P2P streaming end to end: each test starts LocalBroker, builds an AndroidHost and
 * switches to P2P, then types a room code, starts streaming and polls log lines, the status text
 * or ui state until the expected step appears. Receivers made through receiver() and the STUN
 * object kept in stun are closed in close() after the host. Tests that need a public mapping
 * create StunStandIn first, and the last test leaves stun null.
 */
package com.dradebex.transmitter

import com.dradebex.transmitter.stubs.AndroidHost
import com.dradebex.transmitter.stubs.Dongle
import com.dradebex.transmitter.stubs.LocalBroker
import com.dradebex.transmitter.stubs.ReceiverStandIn
import com.dradebex.transmitter.stubs.StunStandIn
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P2pTest {
    private lateinit var host: AndroidHost
    private val receivers = mutableListOf<ReceiverStandIn>()
    private var stun: StunStandIn? = null

    @Before
    fun start() {
        LocalBroker.start()
        host = AndroidHost()
        host.click("P2P")
    }

    @After
    fun close() {
        host.close()
        receivers.forEach { it.close() }
        stun?.close()
    }

    /**
     * Reads the view model's current ui state on every call, so each assertion sees the latest
     * value.
     */
    private fun state() = host.viewModel.uiState.value

    /**
     * Records the receiver for close() and joins it to the room on LocalBroker; the second
     * receiver in one test below gets its own name and port 19910.
     */
    private fun receiver(room: String, random: Boolean, name: String = "StandInRX", dataPort: Int = 19900) =
        ReceiverStandIn(name = name, dataPort = dataPort).also { receivers += it; it.joinRoom(room, LocalBroker.ADDRESS, random) }

    private fun logged(text: String) = host.logLines().any { text in it }

    @Test
    fun roomCodeIsNormalisedCappedAndCheckedAtStart() {
        // Letters are upper-cased and the dash and space dropped, so "ab-12 cd" is stored as
        // "AB12CD".
        host.type("Room code", "ab-12 cd")
        assertEquals("AB12CD", state().p2pRoomCode)
        // Seventeen characters are over the cap and refused whole: the state keeps "AB12CD" rather
        // than a cut prefix.
        host.type("Room code", "ABCDEFGHIJKLMNOPQ")
        assertEquals("AB12CD", state().p2pRoomCode)
        // Typing is accepted here, but the check at start rejects it: an error is logged and
        // isStreaming stays false.
        host.type("Room code", "ab_c")
        host.click("Start streaming")
        assertTrue(logged("Invalid room code"))
        assertFalse(state().isStreaming)
    }

    @Test
    fun sixDigitRoomPunchesForwardsMeasuresAndTakesCommands() {
        stun = StunStandIn()
        val dongle = Dongle()
        dongle.attach(permission = true)
        val rx = receiver("123456", random = false)
        host.type("Room code", "123456")
        host.click("Start streaming")
        host.waitFor("STUN mapping") { logged("STUN mapping: 127.0.0.1:") }
        host.waitFor("signal published") { logged("Signal published to room 123456") }
        // Punching gets up to 15 s; the status reads this only once the link is up.
        host.waitFor("punched", 15_000) { host.status() == "P2P link up, forwarding USB frames" }
        host.waitFor("signal over MQTT and broadcast") { rx.mqttSignals.isNotEmpty() && rx.broadcastSignals.isNotEmpty() }
        // The signal reaches the receiver both over MQTT and by broadcast, carrying the STUN
        // mapping's address.
        assertEquals("127.0.0.1", rx.mqttSignals.last().getString("PublicIp"))

        // 300 frames about 3 ms apart are fed on another thread while waitFor keeps turning the
        // main looper.
        val feeder = thread { repeat(300) { dongle.feed(frame(it)); Thread.sleep(3) } }
        host.waitFor("frames at the receiver") { rx.datagrams.get() > 50 && state().packetsPerSecond > 0 }
        feeder.join()
        // 36 is the size of one frame, so each datagram carries exactly one whole frame.
        assertEquals(36, rx.lastData.size)
        host.waitFor("latency") { state().roundTripLatencyMs >= 0 }

        val command = byteArrayOf(1, 2, 3, 4)
        rx.p2pCommand(command)
        // A command from the receiver over the P2P link must reach the dongle's OUT endpoint byte
        // for byte.
        host.waitFor("command at OUT") { dongle.takeWritten().contentEquals(command) }

        host.click("Stop streaming")
        assertEquals("Stopped; USB receiver ready", host.status())
        assertFalse(state().isStreaming || state().isUdpActive)
    }

    @Test
    fun randomRoomReportsAConflictClearsItAndDisconnectsASilentReceiver() {
        stun = StunStandIn()
        val rx = receiver("ROOM7", random = true)
        // Typed in lower case, "room7" is upper-cased to the receiver's ROOM7.
        host.type("Room code", "room7")
        host.click("Start streaming")
        host.waitFor("punched", 20_000) { host.status() == "P2P link up" }
        assertTrue(rx.mqttSignals.last().getString("SessionId").matches(Regex("[0-9a-f]{32}")))

        // A second answer in the same room is reported as a conflict and punching pauses until it
        // leaves.
        val second = receiver("ROOM7", random = true, name = "RX2", dataPort = 19910)
        host.waitFor("conflict") { host.status() == "Two receivers answered this room; punching paused" }
        second.leaveRoom()
        host.waitFor("conflict cleared and punched again", 30_000) { host.status() == "P2P link up" }

        rx.silent = true
        val silentAt = System.nanoTime()
        host.waitFor("disconnected", 25_000) { !state().isUdpActive && state().roundTripLatencyMs < 0 && !state().isStreamRunning }
        // At least 14 000 ms must pass between silence and disconnect, so a link dropped too soon
        // fails even though the 25 s wait succeeded.
        assertTrue((System.nanoTime() - silentAt) / 1_000_000 >= 14_000)
    }

    @Test
    fun stunDownIsLoggedAndTheSignalGoesOutWithoutAPublicEndpoint() {
        // No StunStandIn here, so the lookup fails; the signal still goes out with an empty
        // PublicIp and PublicPort 0.
        val rx = receiver("654321", random = false)
        host.type("Room code", "654321")
        host.click("Start streaming")
        host.waitFor("STUN unavailable") { logged("STUN unavailable") }
        host.waitFor("signal") { rx.mqttSignals.isNotEmpty() }
        assertEquals("" to 0, rx.mqttSignals.last().getString("PublicIp") to rx.mqttSignals.last().getInt("PublicPort"))
    }
}
