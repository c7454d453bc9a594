/*
 * Finds peers on the local network over one shared UDP port, using pipe-separated text messages.
 * startDiscovery binds the socket and starts two coroutines: one broadcasts a beacon every 3
 * seconds, and one receives and dispatches incoming messages. Incoming messages record peers in
 * nodesMap, answer pull hellos with acks, and answer or measure ping/pong latency. The listen,
 * broadcast, ping and reply coroutines all share discoverySocket and isRunning, so pings do
 * nothing until startDiscovery has run. stop tears everything down, and startDiscovery calls it
 * first so that a restart never leaves an old socket or job behind.
 */
package com.dradebex.transmitter.core.network

import android.os.Build
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LanDiscovery {
    companion object {
        const val TAG = "LanDiscovery"
        const val DISCOVERY_PORT = 19802
        private const val BEACON_PREFIX_TX = "DRADEBEX_TX"
        private const val PULL_HELLO_PREFIX = "DRADEBEX_PULL_HELLO"
        private const val PULL_ACK_PREFIX = "DRADEBEX_PULL_ACK"
        private const val PING_PREFIX = "DRADEBEX_PING"
        private const val PONG_PREFIX = "DRADEBEX_PONG"

        fun getLocalIpAddress(): String {
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val ni = interfaces.nextElement()
                    if (ni.isLoopback || !ni.isUp) continue
                    val name = ni.name.lowercase()
                    if (name.contains("dummy") || (name.contains("rmnet") && !ni.isUp)) continue

                    val addrs = ni.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            val ip = addr.hostAddress ?: ""
                            if (!ip.startsWith("127.") && !ip.startsWith("169.254.")) {
                                return ip
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting local IP: ${e.message}")
            }
            return "127.0.0.1"
        }

        fun getAllLocalIpAddresses(): String {
            val ips = mutableListOf<String>()
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val ni = interfaces.nextElement()
                    if (ni.isLoopback || !ni.isUp) continue
                    val name = ni.name.lowercase()
                    if (name.contains("dummy")) continue

                    val addrs = ni.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (addr.isLoopbackAddress || addr !is Inet4Address) continue
                        val ip = addr.hostAddress ?: ""
                        if (!ip.startsWith("127.") && !ip.startsWith("169.254.") && !ips.contains(ip)) {
                            ips.add(ip)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting all local IPs: ${e.message}")
            }
            return if (ips.isNotEmpty()) ips.joinToString(",") else "127.0.0.1"
        }

        /**
         * Returns the first global IPv6 address found, skipping point-to-point interfaces, or an
         * empty string when there is none.
         */
        fun getPublicIpv6Address(): String {
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val ni = interfaces.nextElement()
                    if (ni.isLoopback || !ni.isUp || ni.isPointToPoint) continue

                    val addrs = ni.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (
                            addr is Inet6Address &&
                            !addr.isAnyLocalAddress &&
                            !addr.isLoopbackAddress &&
                            !addr.isLinkLocalAddress &&
                            !addr.isSiteLocalAddress &&
                            !addr.isMulticastAddress
                        ) {
                            // The scope suffix is dropped, so "2001:db8::5%wlan0" becomes
                            // "2001:db8::5". The prefix checks then also exclude unique-local
                            // fc/fd addresses, which isSiteLocalAddress (fec0::/10) does not
                            // cover.
                            val ip = addr.hostAddress?.substringBefore("%") ?: ""
                            val normalized = ip.lowercase()
                            if (
                                ip.isNotEmpty() &&
                                !normalized.startsWith("fe80") &&
                                !normalized.startsWith("fc") &&
                                !normalized.startsWith("fd") &&
                                !normalized.startsWith("::1")
                            ) {
                                return ip
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting global IPv6 address: ${e.message}")
            }
            return ""
        }
    }

    /**
     * One socket serves both receiving and every send, so replies leave from DISCOVERY_PORT and
     * peers can answer on that same port.
     */
    private var discoverySocket: DatagramSocket? = null
    private val isRunning = AtomicBoolean(false)
    private val scope = CoroutineScope(Dispatchers.IO)
    private var listenJob: Job? = null
    private var broadcastJob: Job? = null
    /**
     * Keyed by IP address, so a peer that announces again replaces its earlier entry instead of
     * adding a duplicate.
     */
    private val nodesMap = ConcurrentHashMap<String, DiscoveredNode>()

    /**
     * These callbacks are mostly invoked from coroutines on Dispatchers.IO, not the caller's
     * thread.
     */
    var onNodesUpdated: ((List<DiscoveredNode>) -> Unit)? = null
    var onReceiverDiscovered: ((DiscoveredNode) -> Unit)? = null
    var onLatencyUpdated: ((Double) -> Unit)? = null

    private var pingJob: Job? = null
    @Volatile private var pingTarget = ""
    /**
     * -1.0 means there is no current latency measurement; stop, stopPingLoop and the staleness
     * check all reset it to this value.
     */
    var currentLatencyMs = -1.0
        private set
    @Volatile private var lastPongNanos: Long = 0L

    fun startDiscovery(dataPort: Int = LanSenderEngine.DEFAULT_DATA_PORT) {
        stop()
        try {
            val dualStack = DatagramSocket(null)
            val ds = try {
                dualStack.apply {
                    reuseAddress = true
                    broadcast = true
                    // Binding the IPv6 any-address lets one socket receive both IPv6 and IPv4
                    // traffic. IPv4 senders can then show up in ::ffff: form, which the listen
                    // loop strips.
                    bind(InetSocketAddress(InetAddress.getByName("::"), DISCOVERY_PORT))
                }
            } catch (_: Exception) {
                // Fall back to the wildcard address when the IPv6 any-address cannot be bound; the
                // unbound socket is closed first.
                dualStack.close()
                DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(DISCOVERY_PORT))
                }
            }
            discoverySocket = ds
            // isRunning is set only after a successful bind, so if binding fails both loops exit
            // at once and the error is only logged.
            isRunning.set(true)

            listenLoop(dataPort)
            broadcastLoop(dataPort)
            Log.i(TAG, "LanDiscovery started on dual-stack port $DISCOVERY_PORT")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start LanDiscovery: ${e.message}", e)
        }
    }

    private fun listenLoop(localDataPort: Int) {
        val ds = discoverySocket ?: return
        listenJob = scope.launch {
            // A datagram longer than 1024 bytes is cut to the buffer size.
            val buf = ByteArray(1024)
            val packet = DatagramPacket(buf, buf.size)
            while (isActive && isRunning.get()) {
                try {
                    // receive shrinks packet.length to the size of the last datagram, so it must
                    // be reset each time; otherwise a longer later message would be truncated.
                    packet.length = buf.size
                    ds.receive(packet)
                    val msg = String(packet.data, packet.offset, packet.length)
                    val parts = msg.split("|")
                    val sourceIp = packet.address.hostAddress?.removePrefix("::ffff:")?.substringBefore("%") ?: ""

                    if (parts.size < 2) continue
                    val first = parts[0]

                    when {
                        first == PULL_HELLO_PREFIX && parts.size >= 4 -> {
                            val name = parts[1]
                            // A hello has the form prefix|name|field|port. The port must be
                            // 1..65534 and must not collide with the reverse command port or the
                            // discovery port; any other hello is ignored silently.
                            val actualPort = parts[3].toIntOrNull()?.takeIf { it in 1..65534 && it != LanSenderEngine.REVERSE_CMD_PORT && it != DISCOVERY_PORT }
                            if (actualPort != null) {
                                // The hello sender is stored with false as the fourth argument,
                                // while beacons and acks in the else branch use true.
                                val target = DiscoveredNode(name, sourceIp, actualPort, false, System.currentTimeMillis())
                                replyPullAck(sourceIp, localDataPort)
                                updateNode(target)
                                onReceiverDiscovered?.invoke(target)
                            }
                        }
                        (first != PULL_ACK_PREFIX && first != BEACON_PREFIX_TX) || parts.size < 4 -> {
                            if (first == PING_PREFIX) {
                                // An unparsable timestamp becomes 0, and the pong still echoes it;
                                // the pinging side then discards that pong because sentNano is not
                                // positive.
                                val sentNano = parts[1].toLongOrNull() ?: 0L
                                replyPong(sourceIp, sentNano)
                            } else if (first == PONG_PREFIX) {
                                val sentNano = parts[1].toLongOrNull() ?: 0L
                                val expectedIp = pingTarget
                                // A pong only counts if it comes from the current ping target. The
                                // check compares resolved address objects rather than strings, and
                                // any failure to resolve counts as no match.
                                val ipMatch = expectedIp.isNotEmpty() && try {
                                    val expectedAddr = InetAddress.getByName(expectedIp)
                                    packet.address == expectedAddr
                                } catch (_: Throwable) { false }
                                if (sentNano > 0 && ipMatch) {
                                    // The echoed value is this device's own nanoTime, so both
                                    // readings come from one clock. For example, a ping sent at
                                    // 1_000_000_000 and answered at 1_012_500_000 gives 12.5 ms;
                                    // results outside 0–5000 ms are dropped.
                                    val rtt = (System.nanoTime() - sentNano) / 1_000_000.0
                                    if (rtt in 0.0..5000.0) {
                                        currentLatencyMs = rtt
                                        lastPongNanos = System.nanoTime()
                                        onLatencyUpdated?.invoke(rtt)
                                    }
                                }
                            }
                        }
                        else -> {
                            val name = parts[1]
                            // The IP field parts[2] is ignored in favour of the packet's source
                            // address, and a bad port falls back to the default data port.
                            val actualPort = parts[3].toIntOrNull() ?: LanSenderEngine.DEFAULT_DATA_PORT
                            val node = DiscoveredNode(name, sourceIp, actualPort, true, System.currentTimeMillis())
                            updateNode(node)
                        }
                    }
                } catch (e: Exception) {
                    if (isRunning.get()) {
                        Log.e(TAG, "Error in LanDiscovery receive: ${e.message}")
                    }
                    break
                }
            }
        }
    }

    private fun broadcastLoop(localDataPort: Int) {
        val ds = discoverySocket ?: return
        broadcastJob = scope.launch {
            val deviceName = Build.MODEL
            // The local IP is read again for each beacon, so the beacon follows network changes. A
            // failed send is logged and the loop carries on.
            while (isActive && isRunning.get()) {
                try {
                    val localIp = getLocalIpAddress()
                    val beacon = "$BEACON_PREFIX_TX|$deviceName|$localIp|$localDataPort"
                    val data = beacon.toByteArray()

                    val packet = DatagramPacket(
                        data, data.size,
                        InetAddress.getByName("255.255.255.255"), DISCOVERY_PORT
                    )
                    ds.send(packet)
                } catch (e: Exception) {
                    Log.e(TAG, "Error sending LAN discovery broadcast: ${e.message}")
                }
                delay(3000)
            }
        }
    }

    fun startPingLoop(targetIp: String) {
        pingJob?.cancel()
        // The stored target is normalised for pong matching, for example "[fe80::1%wlan0]" becomes
        // "fe80::1". The loop itself passes the raw targetIp to sendPing.
        pingTarget = targetIp.trim().removeSurrounding("[", "]").substringBefore("%")
        currentLatencyMs = -1.0
        // Starting the clock now means the 5-second staleness check counts from the start of the
        // loop, not from an old pong.
        lastPongNanos = System.nanoTime()
        onLatencyUpdated?.invoke(-1.0)
        pingJob = scope.launch {
            // If discovery is not running, this loop exits immediately and no ping is ever sent.
            while (isActive && isRunning.get()) {
                // The reset fires only while a measurement exists, so a silent target triggers a
                // single -1.0 notification rather than one every 1.5 seconds.
                if (currentLatencyMs >= 0 && System.nanoTime() - lastPongNanos >= 5_000_000_000L) {
                    currentLatencyMs = -1.0
                    onLatencyUpdated?.invoke(-1.0)
                }
                sendPing(targetIp)
                delay(1500)
            }
        }
    }

    /**
     * Unlike startPingLoop, this does not invoke onLatencyUpdated when it clears the latency.
     */
    fun stopPingLoop() {
        pingJob?.cancel()
        pingJob = null
        pingTarget = ""
        currentLatencyMs = -1.0
    }

    /**
     * Each call launches its own coroutine and ignores all errors. With no socket, as before start
     * or after stop, nothing is sent.
     */
    fun sendPing(targetIp: String) {
        if (targetIp.isBlank()) return
        scope.launch {
            try {
                val ds = discoverySocket ?: return@launch
                val msg = "$PING_PREFIX|${System.nanoTime()}"
                val data = msg.toByteArray()
                ds.send(DatagramPacket(data, data.size, InetAddress.getByName(targetIp.trim()), DISCOVERY_PORT))
            } catch (_: Exception) {}
        }
    }

    private fun replyPong(targetIp: String, sentNano: Long) {
        scope.launch {
            try {
                val ds = discoverySocket ?: return@launch
                // The pong echoes the sender's timestamp and adds this side's own latency to one
                // decimal, or "-1.0" when there is none. String.format uses the default locale, so
                // the decimal separator can vary.
                val msg = "$PONG_PREFIX|$sentNano|${String.format("%.1f", currentLatencyMs)}"
                val data = msg.toByteArray()
                ds.send(DatagramPacket(data, data.size, InetAddress.getByName(targetIp), DISCOVERY_PORT))
            } catch (_: Exception) {}
        }
    }

    private fun replyPullAck(targetIp: String, localDataPort: Int) {
        scope.launch {
            try {
                val ds = discoverySocket ?: return@launch
                val deviceName = Build.MODEL
                val localIp = getLocalIpAddress()
                // The ack uses the same four-field layout as the beacon, so the peer's listen loop
                // handles it in the same branch.
                val msg = "$PULL_ACK_PREFIX|$deviceName|$localIp|$localDataPort"
                val data = msg.toByteArray()
                ds.send(DatagramPacket(data, data.size, InetAddress.getByName(targetIp), DISCOVERY_PORT))
            } catch (_: Exception) {}
        }
    }

    /**
     * The new node is stored first, then entries last seen more than 10 seconds ago are pruned;
     * for example, an entry seen 11 s ago is removed. Pruning only happens when a peer message
     * arrives, so stale entries remain while the network is quiet.
     */
    private fun updateNode(node: DiscoveredNode) {
        nodesMap[node.ipAddress] = node
        val now = System.currentTimeMillis()
        val entries = nodesMap.entries.iterator()
        while (entries.hasNext()) {
            if (now - entries.next().value.lastSeen > 10000) entries.remove()
        }
        onNodesUpdated?.invoke(nodesMap.values.toList())
    }

    fun stop() {
        // Clearing isRunning first lets the loops stop. Closing the socket then unblocks receive
        // in the listen loop, which exits without logging.
        isRunning.set(false)
        listenJob?.cancel()
        broadcastJob?.cancel()
        pingJob?.cancel()
        listenJob = null
        broadcastJob = null
        pingJob = null
        try {
            discoverySocket?.close()
        } catch (_: Exception) {}
        discoverySocket = null
        // The nodes are cleared without invoking onNodesUpdated, so listeners still hold the last
        // list they were given.
        nodesMap.clear()
        currentLatencyMs = -1.0
        Log.i(TAG, "LanDiscovery stopped.")
    }
}
