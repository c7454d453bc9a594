/*
 * Finds the public address that a NAT maps to a caller-supplied UDP socket by sending one STUN
 * Binding Request to every configured server and taking the first matching Binding Response.
 * queryWithSocket builds the request with a random transaction ID, sends it to all targets before
 * listening, and passes each reply to parseStunResponse, which checks the ID and pulls out the
 * address. The socket's receive timeout is changed only for the wait and then restored, so the
 * caller keeps using the same socket. If no reply parses in time, an HTTP lookup supplies the IP
 * alone; otherwise a failure result is returned.
 */
package com.dradebex.transmitter.core.network

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 轻量 STUN 客户端 — 使用原生 UDP 向公共 STUN 服务器发送 Binding Request
 */
object StunClient {
    private const val BINDING_REQUEST = 0x0001
    private const val BINDING_RESPONSE = 0x0101
    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
    /**
     * The fixed STUN magic cookie; it fills header bytes 4 to 7 and is the XOR key for
     * XOR-MAPPED-ADDRESS.
     */
    private const val STUN_MAGIC_COOKIE = 0x2112A442
    private const val TAG = "StunClient"

    /** 公共 STUN 服务器列表 */
    private val DEFAULT_STUN_TARGETS = hostListSetting("dradebex.stun.servers", listOf(
        "74.125.250.129" to 19302,
        "142.250.72.127" to 19302,
        "stun.miwifi.com" to 3478,
        "stun.l.google.com" to 19302,
        "stun.qq.com" to 3478,
    ))

    /**
     * 使用给定的 DatagramSocket 发送 STUN Binding Request 并解析响应。
     */
    suspend fun queryWithSocket(socket: DatagramSocket, timeoutMs: Int = 1000): StunResult =
        withContext(Dispatchers.IO) {
        val startMs = android.os.SystemClock.elapsedRealtime()
        // Replies are matched against this random 12-byte ID, so a stale or foreign packet on the
        // shared socket is not taken as the answer.
        val txId = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val request = createStunBindingRequest(txId)
        val localPort = socket.localPort
        // A socket bound to the wildcard reports 0.0.0.0 or ::, so the interface address is taken then.
        val localIp = socket.localAddress?.takeUnless { it.isAnyLocalAddress }?.hostAddress ?: LanDiscovery.getLocalIpAddress()

        // 先发送所有包（快速注册 NAT mapping）
        for ((host, port) in DEFAULT_STUN_TARGETS) {
            // A host that fails to resolve or send is skipped, so one bad entry does not stop the
            // others from opening a mapping.
            try {
                val addr = java.net.InetAddress.getByName(host)
                val pkt = DatagramPacket(request, request.size, addr, port)
                socket.send(pkt)
            } catch (_: Exception) { /* 单个服务器失败不影响继续 */ }
        }

        // 单一接收循环：等待第一个有效 STUN 响应
        val oldTimeout = socket.soTimeout
        // Each receive blocks for at most timeoutMs, and a timeout ends the loop through the catch
        // below.
        socket.soTimeout = timeoutMs
        val recvBuf = ByteArray(512)
        val recvPkt = DatagramPacket(recvBuf, recvBuf.size)
        try {
            val deadline = android.os.SystemClock.elapsedRealtime() + timeoutMs
            while (android.os.SystemClock.elapsedRealtime() < deadline) {
                try {
                    socket.receive(recvPkt)
                } catch (_: Exception) { break }
                val recvLen = recvPkt.length
                // Only packets of at least a 20-byte header whose first two bytes equal 0x0101 are
                // parsed; any other datagram is ignored and the wait goes on until the deadline.
                if (recvLen >= 20 && ((recvBuf[0].toInt() and 0xFF) shl 8 or (recvBuf[1].toInt() and 0xFF)) == BINDING_RESPONSE) {
                    val result = parseStunResponse(recvBuf, recvLen, txId)
                    if (result != null) {
                        val elapsedMs = (android.os.SystemClock.elapsedRealtime() - startMs).toDouble()
                        Log.i(TAG, "STUN probe successful: ${result.first}:${result.second} via ${recvPkt.address}")
                        return@withContext StunResult(
                            true,
                            result.first,
                            result.second,
                            localIp,
                            localPort,
                            NatType.Unknown,
                            "STUN(${recvPkt.address.hostAddress}:${recvPkt.port})",
                            elapsedMs
                        )
                    }
                }
            }
        } finally {
            // Restored in finally so the caller's timeout survives both a successful return and an
            // exception.
            try { socket.soTimeout = oldTimeout } catch (_: Exception) {}
        }

        // 国内外 STUN 均不可达，回退 HTTP 3322 获取公网 IP
        val httpIp = queryHttpPublicIp(800)
        // This result is marked unsuccessful and its port is 0, because HTTP reveals only the IP
        // and not the UDP mapping.
        if (httpIp != null) {
            return@withContext StunResult(
                false, httpIp, 0, localIp, localPort,
                NatType.Unknown,
                "HTTP-IP(3322.net)",
                (android.os.SystemClock.elapsedRealtime() - startMs).toDouble()
            )
        }

        // Reached when neither STUN nor HTTP produced an address; IP and NAT type are null and
        // elapsed time is 0.0.
        StunResult(
            false, null, 0, localIp, localPort,
            null, null, 0.0,
            "STUN 探测超时"
        )
    }

    /**
     * Header is type, a zero body length, the cookie and the ID, so the request is exactly 20
     * bytes with no attributes.
     */
    private fun createStunBindingRequest(transactionId: ByteArray): ByteArray {
        val buffer = ByteArray(20)
        buffer[0] = (BINDING_REQUEST shr 8).toByte()
        buffer[1] = (BINDING_REQUEST and 0xFF).toByte()
        buffer[2] = 0
        buffer[3] = 0
        buffer[4] = (STUN_MAGIC_COOKIE shr 24).toByte()
        buffer[5] = (STUN_MAGIC_COOKIE shr 16).toByte()
        buffer[6] = (STUN_MAGIC_COOKIE shr 8).toByte()
        buffer[7] = (STUN_MAGIC_COOKIE and 0xFF).toByte()
        System.arraycopy(transactionId, 0, buffer, 8, 12)
        return buffer
    }

    /**
     * 解析 STUN Binding Response，返回 (publicIp, publicPort)，失败返回 null。
     * XOR-MAPPED-ADDRESS 优先；否则返回最后一个 MAPPED-ADDRESS。
     */
    private fun parseStunResponse(data: ByteArray, length: Int, expectedTxId: ByteArray): Pair<String, Int>? {
        if (length < 20) return null
        // 验证事务 ID
        for (i in 0 until 12) {
            if (data[8 + i] != expectedTxId[i]) return null
        }
        // The declared body length caps parsing: with 40 bytes received and msgLen 12, end is 32,
        // so trailing bytes are ignored.
        val msgLen = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        var pos = 20
        val end = minOf(length, 20 + msgLen)
        var mapped: Pair<String, Int>? = null
        while (pos + 4 <= end) {
            val attrType = ((data[pos].toInt() and 0xFF) shl 8) or (data[pos + 1].toInt() and 0xFF)
            val attrLen = ((data[pos + 2].toInt() and 0xFF) shl 8) or (data[pos + 3].toInt() and 0xFF)
            // An attribute that claims more bytes than remain stops parsing, keeping any
            // MAPPED-ADDRESS already found.
            if (pos + 4 + attrLen > end) break
            when (attrType) {
                ATTR_XOR_MAPPED_ADDRESS -> {
                    // Byte pos+5 is the address family; only IPv4 (0x01) is decoded, so IPv6
                    // attributes are skipped.
                    if (attrLen >= 8 && (data[pos + 5].toInt() and 0xFF) == 0x01) {
                        val xorPort = ((data[pos + 6].toInt() and 0xFF) shl 8) or (data[pos + 7].toInt() and 0xFF)
                        // Each address byte is XORed with the matching cookie byte, and the port
                        // with its top 16 bits: 0x3113 xor 0x2112 gives 0x1001, port 4097.
                        val p1 = (data[pos + 8].toInt() and 0xFF) xor 0x21
                        val p2 = (data[pos + 9].toInt() and 0xFF) xor 0x12
                        val p3 = (data[pos + 10].toInt() and 0xFF) xor 0xA4
                        val p4 = (data[pos + 11].toInt() and 0xFF) xor 0x42
                        // The first valid XOR-MAPPED-ADDRESS wins at once, ahead of any
                        // MAPPED-ADDRESS before or after it.
                        return "$p1.$p2.$p3.$p4" to (xorPort xor 0x2112)
                    }
                }
                ATTR_MAPPED_ADDRESS -> {
                    if (attrLen >= 8 && (data[pos + 5].toInt() and 0xFF) == 0x01) {
                        val port = ((data[pos + 6].toInt() and 0xFF) shl 8) or (data[pos + 7].toInt() and 0xFF)
                        val ip = "${data[pos + 8].toInt() and 0xFF}.${data[pos + 9].toInt() and 0xFF}." +
                                 "${data[pos + 10].toInt() and 0xFF}.${data[pos + 11].toInt() and 0xFF}"
                        mapped = ip to port
                    }
                }
            }
            // Values are padded to 4 bytes: attrLen 6 adds 2 padding bytes and advances 12;
            // attrLen 8 adds none and also advances 12.
            pos += 4 + attrLen + (4 - attrLen % 4) % 4  // 4 字节对齐
        }
        return mapped
    }

    /** HTTP 回退获取公网 IP — 用于 UDP STUN 不可达环境 */
    private fun queryHttpPublicIp(timeoutMs: Int): String? {
        return try {
            val url = java.net.URL("http://ip.3322.net")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            conn.inputStream.use { stream ->
                java.io.BufferedReader(java.io.InputStreamReader(stream)).use { reader ->
                    val ip = reader.readLine()?.trim() ?: ""
                    // Only a first line shaped like a dotted IPv4 address is accepted; an empty or
                    // other reply gives null, as does any network error.
                    if (ip.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))) ip else null
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
