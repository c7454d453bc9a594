package com.dradebex.transmitter.core.network

import android.util.Log
import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.core.message
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * LAN sending engine that sends UDP packets to a target IP over IPv4 or IPv6.
 * Also listens for reverse commands from the target.
 */
class LanSenderEngine {
    companion object {
        const val TAG = "LanSenderEngine"
        const val DEFAULT_DATA_PORT = 19800
        const val REVERSE_CMD_PORT = 19801
    }

    private var targetInetAddress: InetAddress? = null
    private var targetPort = DEFAULT_DATA_PORT
    private var sendSocket: DatagramSocket? = null
    private val cmdSockets = mutableListOf<DatagramSocket>()
    private var cachedSendPacket: DatagramPacket? = null
    private val isRunning = AtomicBoolean(false)
    private val listenJobs = mutableListOf<Job>()
    private val scope = CoroutineScope(Dispatchers.IO)

    // Raw reverse-command payloads received from the target.
    var onReverseCommandReceived: ((ByteArray) -> Unit)? = null

    var onStatusChanged: ((UiMessage) -> Unit)? = null

    // Concurrency-safe counters
    val totalPacketsSent = AtomicLong(0)
    val totalBytesSent = AtomicLong(0)

    fun isActive(): Boolean = isRunning.get()

    /**
     * Starts the LAN send engine targeting the specified IP address.
     * @param targetIp The IP of the device to send UDP traffic to (IPv4 or IPv6).
     */
    fun start(targetIp: String, port: Int = DEFAULT_DATA_PORT): Boolean {
        // Releases the previous sockets and listener jobs first, so a restart can rebind the
        // command ports instead of failing on ports still held.
        stop()
        // port + 1 also gets a listener, so port must stay at most 65534. Ports equal to
        // REVERSE_CMD_PORT or REVERSE_CMD_PORT + 1 are refused. With the default 19800, port + 1
        // equals REVERSE_CMD_PORT and the set below keeps a single listener.
        if (port !in 1..65534 || port == REVERSE_CMD_PORT || port == REVERSE_CMD_PORT + 1) {
            onStatusChanged?.invoke(message(R.string.bridge_invalid_port, severity = MessageSeverity.ERROR))
            return false
        }

        return try {
            // Strips whitespace and brackets so "[fe80::1]" resolves like "fe80::1"; a hostname
            // here may trigger a DNS lookup.
            val cleanIp = targetIp.trim().removeSurrounding("[", "]")
            targetInetAddress = InetAddress.getByName(cleanIp)
            targetPort = port

            // Attempt to bind a dual-stack IPv6 socket first
            val sock = try {
                DatagramSocket(null).apply {
                    reuseAddress = true
                    // Buffer and TOS settings are best effort; a platform refusing them must not
                    // abort start.
                    try {
                        sendBufferSize = 4 * 1024 * 1024
                        receiveBufferSize = 4 * 1024 * 1024
                        trafficClass = 0x10 // IPTOS_LOWDELAY
                    } catch (_: Exception) {
                    }
                    // A socket bound to "::" can also reach IPv4 targets where the OS allows
                    // dual-stack; otherwise the plain socket below is used.
                    bind(InetSocketAddress(InetAddress.getByName("::"), 0)) // Bind to any IPv6 address and random port
                }
            } catch (ex: Exception) {
                // Fallback to a standard socket if the IPv6 bind fails
                DatagramSocket().apply {
                    reuseAddress = true
                    try {
                        sendBufferSize = 4 * 1024 * 1024
                        receiveBufferSize = 4 * 1024 * 1024
                        trafficClass = 0x10 // IPTOS_LOWDELAY
                    } catch (_: Exception) {
                    }
                }
            }
            sendSocket = sock

            // Open the reverse-command listeners on REVERSE_CMD_PORT and port+1.
            val cmdListenerPorts = setOf(REVERSE_CMD_PORT, port + 1)
            cmdListenerPorts.forEach { listenPort ->
                val cmdSock = DatagramSocket(null)
                try {
                    // With reuse off, binding a port already held elsewhere throws and aborts
                    // start, so two listeners never share a port.
                    cmdSock.reuseAddress = false // Prevent multiple listeners on same port
                    cmdSock.receiveBufferSize = 1 * 1024 * 1024
                    cmdSock.bind(InetSocketAddress(listenPort)) // Bind to all local interfaces for IPv4 or IPv6 target replies
                    cmdSockets.add(cmdSock)
                } catch (e: Exception) {
                    // This socket is not yet in cmdSockets, so stop() would not close it;
                    // rethrowing lets the outer catch clean up the rest.
                    cmdSock.close()
                    throw e
                }
            }

            // Must be set before the listeners launch, since each receive loop exits at once while
            // isRunning is false.
            isRunning.set(true)
            totalPacketsSent.set(0)
            totalBytesSent.set(0)

            // Reset cached packet on start
            cachedSendPacket = null

            val ipVersionLabel = if (targetInetAddress is Inet6Address) "IPv6" else "IPv4"

            // Start listening on all command sockets
            cmdSockets.forEach { listenReverseCommands(it) }

            onStatusChanged?.invoke(
                message(
                    R.string.bridge_message_045,
                    ipVersionLabel,
                    cleanIp,
                    targetPort,
                    cmdListenerPorts.joinToString(),
                    severity = MessageSeverity.INFO
                )
            )
            Log.i(TAG, "LanSenderEngine started ($ipVersionLabel) -> $cleanIp:$targetPort")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start LanSenderEngine: ${e.message}", e)
            onStatusChanged?.invoke(message(R.string.bridge_message_046, e.message, severity = MessageSeverity.ERROR))
            // Closes whichever sockets were opened before the failure.
            stop()
            false
        }
    }

    /**
     * Sends a raw UDP packet to the configured target IP.
     * Implementation reuses the same DatagramPacket instance to reduce allocation in the hot path.
     */
    fun sendPacket(data: ByteArray, length: Int) {
        if (!isRunning.get()) return
        val sock = sendSocket ?: return
        val addr = targetInetAddress ?: return

        try {
            // Address and port are fixed when the packet is first built; later sends swap only the
            // payload, which must start at index 0.
            val pkt = cachedSendPacket
            if (pkt == null) {
                cachedSendPacket = DatagramPacket(data, length, addr, targetPort)
            } else {
                pkt.setData(data, 0, length)
            }
            // Counters grow only after a successful send; failed sends are dropped uncounted.
            sock.send(cachedSendPacket!!)
            totalPacketsSent.incrementAndGet()
            totalBytesSent.addAndGet(length.toLong())
        } catch (_: Exception) {
            // Ignore transient IO errors
        }
    }

    /**
     * Listens for reverse commands on the dedicated listener socket.
     */
    private fun listenReverseCommands(sock: DatagramSocket) {
        val targetAddr = targetInetAddress ?: return
        val job = scope.launch {
            val buf = ByteArray(4096)
            val pkt = DatagramPacket(buf, buf.size)
            Log.i(TAG, "Started listening for reverse commands on port ${sock.localPort}")

            while (isActive && isRunning.get()) {
                try {
                    // receive() shrinks length to the last datagram, so it is reset to take a
                    // full-size packet again.
                    pkt.length = buf.size
                    sock.receive(pkt)
                    // Security: Only accept reverse commands from the configured target IP
                    if (pkt.address == targetAddr) {
                        // A 4096-byte datagram fills the buffer and may be truncated, so accepted
                        // payloads are 1..4095 bytes; empty ones are ignored.
                        if (pkt.length > 0 && pkt.length < 4096) {
                            // Copies out because buf is overwritten by the next receive.
                            val received = ByteArray(pkt.length)
                            System.arraycopy(pkt.data, pkt.offset, received, 0, pkt.length)
                            Log.i(TAG, "Received LAN reverse command: ${received.size} bytes from ${pkt.address}:${pkt.port}")
                            onReverseCommandReceived?.invoke(received)
                        } else if (pkt.length >= 4096) {
                            Log.w(TAG, "Discarding oversized reverse command")
                        }
                    }
                } catch (e: Exception) {
                    // Cancelling the job does not interrupt a blocking receive; stop() closing the
                    // socket makes it throw. That is only logged when unexpected.
                    if (isRunning.get()) {
                        Log.e(TAG, "Error in reverse command loop: ${e.message}")
                    }
                    break
                }
            }
        }
        listenJobs.add(job)
    }

    /**
     * Stops the engine and closes all spawned sockets.
     */
    fun stop() {
        // Cleared before the sockets close, so the listeners' resulting exceptions are not logged
        // as errors.
        isRunning.set(false)
        listenJobs.forEach { it.cancel() }
        listenJobs.clear()

        try {
            sendSocket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing sendSocket: ${e.message}")
        }
        sendSocket = null

        cmdSockets.forEach {
            try { it.close() } catch (e: Exception) {
                Log.e(TAG, "Error closing cmdSocket", e)
            }
        }
        cmdSockets.clear()
        targetInetAddress = null
        Log.i(TAG, "LanSenderEngine stopped.")
    }
}
