/*
 * Unit tests for the P2P helpers: room-code normalising and validity, handshake packet format and
 * matching, the peer tracker's timing, STUN response parsing, and signalling messages in three key
 * casings. The STUN cases use a one-shot loopback server, and the signalling case sends real
 * datagrams.
 */
package com.dradebex.transmitter

import com.dradebex.transmitter.core.network.P2pHandshake
import com.dradebex.transmitter.core.network.P2pPeerTracker
import com.dradebex.transmitter.core.network.P2pRoomCode
import com.dradebex.transmitter.core.network.P2pSignalMessage
import com.dradebex.transmitter.core.network.P2pSignalingService
import com.dradebex.transmitter.core.network.StunClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P2pRulesTest {
    private val a = "0123456789abcdef0123456789abcdef"
    private val b = "fedcba9876543210fedcba9876543210"

    @Test
    fun roomCodes() {
        // normalize uppercases the code and removes spaces and hyphens.
        assertEquals("AB12CD", P2pRoomCode.normalize(" ab-12 cd "))
        // Six digits count as legacy rather than random, and 5 or 16 characters are random. Empty,
        // 17 characters, 4 characters or an underscore are all invalid.
        assertTrue(P2pRoomCode.isLegacy("123456") && !P2pRoomCode.isRandom("123456"))
        assertTrue(P2pRoomCode.isRandom("12345") && P2pRoomCode.isRandom("ABCDEFGHIJKLMNOP"))
        assertFalse(P2pRoomCode.isValid("") || P2pRoomCode.isValid("ABCDEFGHIJKLMNOPQ") || P2pRoomCode.isValid("ab12") || P2pRoomCode.isValid("AB_1"))
    }

    @Test
    fun handshakePacketsMatchOnlyThePeersOrder() {
        // A session id must be exactly 32 lowercase hex characters, so the uppercase form and the
        // 31-character form both fail.
        assertFalse(P2pHandshake.validSession(a.uppercase()) || P2pHandshake.validSession(a.drop(1)))
        // The packet layout is type|nonce|local|remote, so the other side matches it with the two
        // ids swapped. Swapping them back, using another type or sending a non-numeric nonce all
        // fail to match.
        val syn = P2pHandshake.packet("DRADEBEX_PUNCH_SYN", local = b, remote = a, nonce = 42)
        assertEquals("DRADEBEX_PUNCH_SYN|42|$b|$a", syn)
        assertTrue(P2pHandshake.matches(syn, "DRADEBEX_PUNCH_SYN", remote = b, local = a))
        assertFalse(P2pHandshake.matches(syn, "DRADEBEX_PUNCH_SYN", remote = a, local = b))
        assertFalse(P2pHandshake.matches(syn, "DRADEBEX_PUNCH_ACK", remote = b, local = a))
        assertFalse(P2pHandshake.matches("DRADEBEX_PUNCH_SYN|x|$b|$a", "DRADEBEX_PUNCH_SYN", remote = b, local = a))
    }

    @Test
    fun peerTrackerSettlesReportsConflictsAndResettlesAfterThey() {
        val tracker = P2pPeerTracker()
        // The deadline is 3000 ms after the first sighting: 3000 from 0, and still 3000 at 1000.
        // After b appears the result stays Conflict, even at 5000. Only at 11500 does a settle
        // again, with 14500, and after clear b settles at 17000 with 20000.
        assertEquals(P2pPeerTracker.Result.Single(a, 3000), tracker.observe(a, 0))
        assertEquals(P2pPeerTracker.Result.Single(a, 3000), tracker.observe(a, 1000))
        assertEquals(P2pPeerTracker.Result.Conflict, tracker.observe(b, 1000))
        assertEquals(P2pPeerTracker.Result.Conflict, tracker.observe(a, 5000))
        assertEquals(P2pPeerTracker.Result.Single(a, 14500), tracker.observe(a, 11500))
        tracker.clear()
        assertEquals(P2pPeerTracker.Result.Single(b, 20000), tracker.observe(b, 17000))
    }

    /** One STUN answer per request, made by the given function from the request's transaction id. */
    private fun stunProbe(answer: (ByteArray) -> ByteArray) = DatagramSocket(InetSocketAddress("127.0.0.1", 13478)).use { server ->
        thread {
            val buffer = ByteArray(512)
            val request = DatagramPacket(buffer, buffer.size)
            runCatching { server.receive(request) }.onSuccess {
                val response = answer(buffer.copyOfRange(8, 20))
                server.send(DatagramPacket(response, response.size, request.socketAddress))
            }
        }
        DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { runBlocking { StunClient.queryWithSocket(it, 500) } }
    }

    /**
     * Builds a 20-byte STUN header (binding success type, a declared length that may differ from
     * the real attributes, the magic cookie, the transaction id) followed by the given attributes.
     */
    private fun response(txId: ByteArray, declaredLength: Int, attributes: ByteArray) =
        ByteBuffer.allocate(20 + attributes.size).putShort(0x0101).putShort(declaredLength.toShort())
            .putInt(0x2112A442).put(txId).put(attributes).array()

    /**
     * One 12-byte address attribute: type, value length 8, a zero byte, family 1 for IPv4, port
     * and address.
     */
    private fun mapped(type: Int, port: Int, address: Int) =
        ByteBuffer.allocate(12).putShort(type.toShort()).putShort(8).put(0).put(1).putShort(port.toShort()).putInt(address).array()

    @Test
    fun stunResponsesAreParsed() {
        // The xor form sends the port xored with the cookie's top half and the address xored with
        // the whole cookie; parsing undoes both to give port 6713 and the expected address.
        val xor = stunProbe { response(it, 12, mapped(0x0020, 6713 xor 0x2112, 0x0A000001 xor 0x2112A442)) }
        assertTrue(xor.success)
        assertEquals("10.0.0.1" to 6713, xor.publicAddress to xor.publicPort)

        val plain = stunProbe { response(it, 12, mapped(0x0001, 4000, 0x01020304)) }
        assertEquals("1.2.3.4" to 4000, plain.publicAddress to plain.publicPort)

        // An attribute running past the message keeps the MAPPED-ADDRESS found before it.
        val truncated = stunProbe { response(it, 20, mapped(0x0001, 4000, 0x01020304) + mapped(0x0020, 1, 1)) }
        assertEquals("1.2.3.4" to 4000, truncated.publicAddress to truncated.publicPort)

        // A reversed transaction id leaves the response unmatched, so the result is a failure with
        // an empty address.
        val wrongId = stunProbe { response(it.reversedArray(), 12, mapped(0x0001, 4000, 0x01020304)) }
        assertFalse(wrongId.success)
        assertEquals("", wrongId.publicAddress)
    }

    @Test
    fun signalsAreReadInEachKeyCasing() {
        val service = P2pSignalingService()
        val peers = CopyOnWriteArrayList<P2pSignalMessage>()
        service.onPeerDiscovered = { peers += it }
        // The service listens for ROOM1, and signals go to port 19802 after a 300 ms start-up
        // wait.
        service.startListening("ROOM1")
        Thread.sleep(300)
        val casings = listOf(
            listOf("Role", "RoomCode", "PublicIp", "PublicPort", "LocalIp", "LocalPort", "SessionId"),
            listOf("role", "room_code", "public_ip", "public_port", "local_ip", "local_port", "session_id"),
            listOf("role", "roomCode", "publicIp", "publicPort", "localIp", "localPort", "sessionId"),
        )
        DatagramSocket(InetSocketAddress("10.98.0.2", 0)).use { socket ->
            // The last one is for another room.
            for ((keys, room) in casings.map { it to "ROOM1" } + (casings[1] to "OTHER")) {
                val json = org.json.JSONObject().put(keys[0], "Receiver").put(keys[1], room).put(keys[2], "10.0.0.9")
                    .put(keys[3], 5000).put(keys[4], "10.98.0.2").put(keys[5], 5001).put(keys[6], a)
                val payload = "DRADEBEX_P2P_SIGNAL|$json".toByteArray()
                socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName("10.98.0.1"), 19802))
                Thread.sleep(200)
            }
        }
        service.stop()
        assertEquals(3, peers.size)
        peers.forEach {
            // Every casing decodes to the same values, with Receiver lowercased to receiver.
            assertEquals(listOf("receiver", "ROOM1", "10.0.0.9", 5000, "10.98.0.2", 5001, a),
                listOf(it.role, it.roomCode, it.publicIp, it.publicPort, it.localIp, it.localPort, it.sessionId))
        }
    }
}
