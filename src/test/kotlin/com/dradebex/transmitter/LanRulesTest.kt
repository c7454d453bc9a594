/*
 * Robolectric tests that drive LanDiscovery and LanSenderEngine over real UDP sockets. A peer
 * socket on a fixed address and port 19802 plays the remote side, and a loopback socket plays an
 * unknown sender. Each test fires crafted datagrams, waits briefly, then checks which ones reached
 * the callbacks; close stops both components and frees the sockets.
 */
package com.dradebex.transmitter

import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.core.network.DiscoveredNode
import com.dradebex.transmitter.core.network.LanDiscovery
import com.dradebex.transmitter.core.network.LanSenderEngine
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LanDiscovery's and LanSenderEngine's rules, spoken to with raw datagrams from 10.98.0.2 and 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LanRulesTest {
    /**
     * The socket is created unbound because reuseAddress has to be set before bind. The 3000 ms
     * timeout makes receive throw instead of waiting forever when no reply comes.
     */
    private val peer = DatagramSocket(null).apply { reuseAddress = true; soTimeout = 3000; bind(InetSocketAddress("10.98.0.2", 19802)) }
    private val stranger = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
    private val discovery = LanDiscovery()
    private val engine = LanSenderEngine()

    @After
    fun close() {
        discovery.stop()
        engine.stop()
        peer.close()
        stranger.close()
    }

    private fun send(from: DatagramSocket, text: String, port: Int = 19802) = send(from, text.toByteArray(), port)

    private fun send(from: DatagramSocket, payload: ByteArray, port: Int) =
        from.send(DatagramPacket(payload, payload.size, InetAddress.getByName("10.98.0.1"), port))

    /** The next datagram the peer gets that starts with the prefix. */
    private fun receive(prefix: String): String {
        // Datagrams with other prefixes are skipped; anything longer than 1024 bytes is cut to the
        // buffer.
        val buffer = ByteArray(1024)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            peer.receive(packet)
            String(buffer, 0, packet.length).takeIf { it.startsWith(prefix) }?.let { return it }
        }
    }

    @Test
    fun helloNeedsAUsablePortAndIsAnsweredOnce() {
        val found = CopyOnWriteArrayList<DiscoveredNode>()
        discovery.onReceiverDiscovered = { found += it }
        discovery.startDiscovery(dataPort = 19800)
        // Only 19850 is usable: 19801 and 19802 are reserved, 0 and 65535 fall outside 1..65534,
        // and x is not a number. One node and one ack are therefore expected.
        for (port in listOf("19801", "19802", "0", "65535", "x", "19850")) send(peer, "DRADEBEX_PULL_HELLO|rx|10.98.0.2|$port")
        assertTrue(receive("DRADEBEX_PULL_ACK|").endsWith("|19800"))
        Thread.sleep(300)
        assertEquals(listOf("rx" to 19850), found.map { it.hostName to it.port })
        assertEquals("10.98.0.2", found[0].ipAddress)
    }

    @Test
    fun pingsAreAnsweredAndOnlyTheTargetsPongsInRangeCount() {
        val latencies = CopyOnWriteArrayList<Double>()
        discovery.onLatencyUpdated = { latencies += it }
        discovery.startDiscovery()
        send(peer, "DRADEBEX_PING|abc")
        // The echo carries 0 as its first field, whatever token the ping held.
        assertTrue(receive("DRADEBEX_PONG|").startsWith("DRADEBEX_PONG|0|"))

        discovery.startPingLoop("10.98.0.2")
        // The loop's pings carry a positive timestamp, which the pongs below echo back.
        assertTrue(receive("DRADEBEX_PING|").split('|')[1].toLong() > 0)
        val now = System.nanoTime()
        // Of the five pongs, only the last counts. The first comes from the wrong socket, and the
        // non-numeric stamp, the one 60 s ahead and the one 6 s old are rejected; the one stamped
        // 2 ms ago yields at least 2 ms.
        send(stranger, "DRADEBEX_PONG|${now - 2_000_000}|0.0")
        send(peer, "DRADEBEX_PONG|abc|0.0")
        send(peer, "DRADEBEX_PONG|${now + 60_000_000_000}|0.0")
        send(peer, "DRADEBEX_PONG|${now - 6_000_000_000}|0.0")
        send(peer, "DRADEBEX_PONG|${now - 2_000_000}|0.0")
        Thread.sleep(500)
        val measured = latencies.filter { it >= 0 }
        assertEquals(1, measured.size)
        assertTrue(measured[0] in 2.0..500.0)
        assertEquals(measured[0], discovery.currentLatencyMs, 0.0)
    }

    @Test
    fun commandListenersTakeOnlyTheTargetsDatagramsUnder4096Bytes() {
        val statuses = CopyOnWriteArrayList<UiMessage>()
        engine.onStatusChanged = { statuses += it }
        // The command listener is on data port + 1. A second start adds one on 19901, and the
        // status then lists both.
        assertTrue(engine.start("10.98.0.2", 19800))
        assertEquals("19801", statuses.last().arguments[3])
        assertTrue(engine.start("10.98.0.2", 19900))
        assertEquals("19801, 19901", statuses.last().arguments[3])

        val commands = CopyOnWriteArrayList<Int>()
        engine.onReverseCommandReceived = { commands += it.size }
        val target = DatagramSocket(InetSocketAddress("10.98.0.2", 0))
        // Kept: 1 and 2 bytes from the target and 4095, just under the limit. Dropped: the
        // stranger's 3 bytes, the empty datagram and the 4096-byte one.
        send(target, ByteArray(1), 19801)
        send(target, ByteArray(2), 19901)
        send(stranger, ByteArray(3), 19801)
        send(target, ByteArray(0), 19801)
        send(target, ByteArray(4096), 19801)
        send(target, ByteArray(4095), 19901)
        Thread.sleep(500)
        target.close()
        // Sorting is needed because two listeners may deliver in either order.
        assertEquals(listOf(1, 2, 4095), commands.sorted())
    }
}
