/*
 * Stand-in for a public STUN server: answers each Binding Request with a Binding Response that carries the
 * XOR-MAPPED-ADDRESS of the source it saw (IPv4).
 */
package com.dradebex.transmitter.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * A daemon thread answers well-formed IPv4 Binding Requests with their transaction id and
 * XOR-mapped source until closed.
 */
class StunStandIn(port: Int = 13478, host: String = "127.0.0.1") : Closeable {
    private val socket = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }

    init {
        Thread {
            val buffer = ByteArray(512)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: Exception) {
                    continue
                }
                val request = ByteBuffer.wrap(buffer, 0, packet.length)
                if (packet.length < 20 || request.getShort(0).toInt() != 0x0001 || request.getInt(4) != 0x2112A442) continue
                val address = packet.address.address
                // IPv6 sources go unanswered, unlike standard STUN servers.
                if (address.size != 4) continue
                val response = ByteBuffer.allocate(32)
                    .putShort(0x0101).putShort(12).putInt(0x2112A442).put(buffer, 8, 12)
                    .putShort(0x0020).putShort(8).put(0).put(1)
                    .putShort((packet.port xor 0x2112).toShort())
                    .putInt(ByteBuffer.wrap(address).int xor 0x2112A442)
                socket.send(DatagramPacket(response.array(), 32, packet.socketAddress))
            }
        }.apply { isDaemon = true; start() }
    }

    override fun close() = socket.close()
}
