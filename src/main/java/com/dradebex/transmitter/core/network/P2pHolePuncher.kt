/*
 * Runs a UDP hole-punching session to one peer and then carries that peer's traffic over the
 * chosen socket. A caller first prepares sockets with ensurePunchSocket and, optionally,
 * ensurePunchSocketV6, and may learn its public mapping via probePublicEndPoint. startPunching
 * then launches one receive loop per socket plus a loop that sends SYN to every candidate address.
 * The first matching SYN or ACK wins through claimPeer under selectionLock, which fixes
 * connectedSocket and connectedRemoteEndPoint and starts the keep-alive, ping and watchdog loops.
 * sendPacket uses that selection afterwards. suspendForConflict and stop undo it: the first keeps
 * the sockets and the STUN result, the second closes and clears both.
 */
package com.dradebex.transmitter.core.network

import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import com.dradebex.transmitter.App
import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.core.message
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * P2P UDP 打洞引擎：打洞成功后负责收发数据，并通过 PING/PONG 测量延迟、看门狗检测断线。
 */
class P2pHolePuncher {

    /**
     * The listen loop picks a handler by the first matching prefix. PUNCH_CMD_PREFIX is tested
     * before the PING and PONG prefixes, then SYN, ACK and keep-alive. A datagram that matches
     * none of them only refreshes the activity time.
     */
    companion object {
        const val TAG = "P2pHolePuncher"

        // 打洞协议信令
        const val PUNCH_PING_PREFIX = "REBOPING:"
        const val PUNCH_PONG_PREFIX = "REBOPONG:"
        const val PUNCH_SYN = "DRADEBEX_PUNCH_SYN"
        const val PUNCH_ACK = "DRADEBEX_PUNCH_ACK"
        const val PUNCH_KEEPALIVE = "DRADEBEX_KEEPALIVE"
        const val PUNCH_CMD_PREFIX = "REBOCMD:"
    }

    // ── Socket 资源 ───────────────────────────────────────────────────────
    private var punchSocket: DatagramSocket? = null  // IPv4
    /**
     * Stays null until ensurePunchSocketV6 succeeds. startPunching only adds an IPv6 target when
     * this socket already exists, so that call must come first.
     */
    internal var punchSocketV6: DatagramSocket? = null  // IPv6
    /**
     * Guards the peer selection as one unit. claimPeer, the watchdog and suspendForConflict change
     * the socket, the endpoint and the established flag together while holding it.
     */
    private val selectionLock = Any()
    /**
     * Written by claimPeer on a receive coroutine and read by the other loops and by sendPacket on
     * other threads.
     */
    @Volatile
    private var connectedSocket: DatagramSocket? = null
    /**
     * Reused across sendPacket calls as long as the peer endpoint stays the same; lastTargetEp
     * records the endpoint that this packet was built for.
     */
    private var cachedSendPacket: DatagramPacket? = null
    private var lastTargetEp: InetSocketAddress? = null
    private val listenJobs = ArrayList<Job>()

    /**
     * Holds only a successful STUN answer for reuse. stop clears it because the next socket binds
     * a new ephemeral port.
     */
    private var cachedStun: StunResult? = null

    // ── 状态 ────────────────────────────────────────────────────────────────
    private val isEstablishedState = AtomicBoolean(false)
    /**
     * Every loop checks this flag on each pass, so clearing it lets them end within about one
     * receive timeout or one delay.
     */
    internal val isRunning = AtomicBoolean(false)
    /**
     * Set true while the SYN loop is in progress, so a second startPunching call is ignored until
     * the loop ends or a peer is claimed.
     */
    internal val isPunching = AtomicBoolean(false)

    private var connectedRemoteEndPoint: InetSocketAddress? = null
    /**
     * Set from SystemClock.elapsedRealtime on every accepted datagram; the watchdog compares it
     * with the current time.
     */
    @Volatile private var lastPeerActivityMs: Long = 0L
    /**
     * A value of -1.0 means the latency is unknown, either because no PONG has arrived yet or
     * because the link was reset.
     */
    var currentLatencyMs: Double = -1.0
        private set

    var onLatencyUpdated: ((Double) -> Unit)? = null
    var onPunchSucceeded: ((endpoint: InetSocketAddress, rttMs: Double) -> Unit)? = null
    var onPunchStatusChanged: ((UiMessage) -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onReverseCommandReceived: ((ByteArray) -> Unit)? = null

    // ── 协程 ────────────────────────────────────────────────────────────────
    private val scope = CoroutineScope(Dispatchers.IO)
    private var punchJob: Job? = null
    private var keepAliveJob: Job? = null
    private var pingJob: Job? = null
    private var watchdogJob: Job? = null

    // ── 统计 ────────────────────────────────────────────────────────────────
    val totalPacketsSent = AtomicLong(0)
    val totalBytesSent = AtomicLong(0)
    val isEstablished: Boolean get() = isEstablishedState.get()
    val connectedEndPoint: InetSocketAddress? get() = connectedRemoteEndPoint

    /**
     * Creates the IPv4 socket only once, on the first call, and returns its local port; later
     * calls reuse it, so the port reported for STUN and to the peer stays the same across
     * attempts.
     */
    fun ensurePunchSocket(): Int {
        if (punchSocket == null) {
            // The socket is created unbound so that reuseAddress, the buffer sizes and the network
            // binding are applied before bind.
            val s = DatagramSocket(null).apply {
                reuseAddress = true
                // Large 4 MB buffers to avoid kernel-level packet drops
                try {
                    sendBufferSize = 4 * 1024 * 1024
                    receiveBufferSize = 4 * 1024 * 1024
                    trafficClass = 0x10  // IPTOS_LOWDELAY
                } catch (_: Exception) {}

                // Bind to the active network so UDP traffic uses that network's interface.
                try {
                    val cm = App.instance.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // If there is no active network this is skipped and the socket follows the
                    // system route.
                    cm.activeNetwork?.bindSocket(this)
                } catch (ex: Exception) {
                    Log.w(TAG, "Cannot bind IPv4 socket to active network; using system route: ${ex.message}")
                }
                // Port 0 makes the system choose an ephemeral port for the wildcard IPv4 address.
                bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0))
                // The one-second receive timeout makes blocked receive calls return, so the listen
                // loops can recheck isRunning and cancellation.
                soTimeout = 1000
            }
            punchSocket = s
        }
        return punchSocket?.localPort ?: 0
    }

    /**
     * Ensures a dedicated IPv6 UDP socket is bound to a global IPv6 address.
     * Returns Pair(globalIpv6, localPort) or null if no usable IPv6 address exists
     * or if socket creation/bind fails.
     */
    fun ensurePunchSocketV6(): Pair<String, Int>? {
        // Any exception, including one thrown again from the bind below, is logged and turns into
        // a null result.
        return try {
            val cm = App.instance.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return null
            val lp = cm.getLinkProperties(network) ?: return null

            // The address filter keeps only global unicast addresses. For example, first byte 0x24
            // gives 0x24 and 0xE0 = 0x20 and is kept, while 0xFD gives 0xE0 and is rejected.
            val ipv6 = lp.linkAddresses
                .map { it.address }
                .filterIsInstance<java.net.Inet6Address>()
                .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isMulticastAddress &&
                    (it.address[0].toInt() and 0xE0) == 0x20 }  // 2000::/3 (global unicast)
                ?: return null

            // An existing IPv6 socket is kept even if the chosen address has changed since; only
            // its port is reported again.
            if (punchSocketV6 == null) {
                val s = DatagramSocket(null)
                try {
                    network.bindSocket(s)
                    s.bind(InetSocketAddress(ipv6, 0))
                    s.soTimeout = 1000
                    punchSocketV6 = s
                } catch (ex: Exception) {
                    s.close()
                    throw ex
                }
            }
            val localPort = punchSocketV6?.localPort ?: return null
            val hostStr = ipv6.hostAddress ?: return null
            // Removes any zone suffix after '%' so the peer receives a bare address.
            hostStr.substringBefore('%') to localPort
        } catch (ex: Exception) {
            Log.w(TAG, "IPv6 socket unavailable: ${ex.message}")
            null
        }
    }

    suspend fun probePublicEndPoint(): StunResult {
        ensurePunchSocket()
        // A failed result is not reused, so each call queries again until one succeeds.
        cachedStun?.takeIf { it.success }?.let { return it }
        val socket = punchSocket ?: throw IllegalStateException("PunchSocket not initialized")
        // The query runs over the punch socket itself, so the mapping it reports is the one the
        // peer must aim at.
        val result = StunClient.queryWithSocket(socket, 1000)
        cachedStun = result
        return result
    }

    fun startPunching(
        remotePublicIp: String,
        remotePublicPort: Int,
        remoteLocalIp: String = "",
        remoteLocalPort: Int = 0,
        remoteIpv6: String = "",
        remoteIpv6Port: Int = 0,
        localSession: String = "",
        remoteSession: String = "",
        timeoutSeconds: Int = 15
    ) {
        // Without any session on either side, legacy punch packets are used.
        val sessionEnabled = localSession.isNotEmpty() || remoteSession.isNotEmpty()
        // When sessions are in use and either session fails validation, the method returns without
        // changing state and without a status callback.
        if (sessionEnabled && (!P2pHandshake.validSession(localSession) || !P2pHandshake.validSession(remoteSession))) {
            return
        }
        if (isEstablishedState.get()) return
        // getAndSet checks and claims the flag in one atomic step, so two callers cannot both get
        // past this point.
        if (isPunching.getAndSet(true)) {
            Log.i(TAG, "P2P punch already in progress, skipping duplicate request.")
            return
        }

        // Cancels the previous loops first, so old receivers do not compete with the new ones on
        // the same socket.
        stopJobs()
        ensurePunchSocket()
        val sock = punchSocket ?: run { isPunching.set(false); return }
        val sockV6 = punchSocketV6  // may be null if no IPv6

        isRunning.set(true)
        isEstablishedState.set(false)
        connectedRemoteEndPoint = null
        currentLatencyMs = -1.0
        totalPacketsSent.set(0)
        totalBytesSent.set(0)

        val targets = mutableListOf<InetSocketAddress>()
        if (remotePublicIp.isNotBlank() && remotePublicPort > 0) {
            // Invalid input, such as a port above 65535, makes InetSocketAddress throw; it is
            // logged and the target is skipped.
            try { targets.add(InetSocketAddress(remotePublicIp.trim(), remotePublicPort)) } catch (e: Exception) {
                Log.e(TAG, "Invalid remote public address: $remotePublicIp:$remotePublicPort")
            }
        }
        if (remoteLocalIp.isNotBlank() && remoteLocalPort > 0) {
            remoteLocalIp.split(",").forEach { ipStr ->
                val trimmed = ipStr.trim()
                if (trimmed.isNotEmpty()) {
                    try {
                        val addr = InetSocketAddress(trimmed, remoteLocalPort)
                        if (!targets.contains(addr)) targets.add(addr)
                    } catch (_: Exception) {}
                }
            }
        }
        // IPv6 (only if we have a v6 socket and the peer advertised a v6 address)
        if (remoteIpv6.isNotBlank() && remoteIpv6Port in 1..65535 && sockV6 != null) {
            try {
                // Names that resolve to IPv4 are ignored, so only real IPv6 targets go to the IPv6
                // socket.
                val addr = InetAddress.getByName(remoteIpv6.substringBefore('%'))
                if (addr is java.net.Inet6Address) {
                    val v6ep = InetSocketAddress(addr, remoteIpv6Port)
                    targets.add(v6ep)
                }
            } catch (_: Exception) {}
        }

        val targetDesc = targets.joinToString(", ") { "${it.address?.hostAddress ?: it.hostString}:${it.port}" }
        onPunchStatusChanged?.invoke(message(R.string.bridge_message_050, targetDesc, severity = MessageSeverity.INFO))
        Log.i(TAG, "Starting P2P hole punch -> targets: [$targetDesc]")

        // Listen loop — one coroutine per socket
        listOfNotNull(sock, sockV6).forEach { listenSock ->
            val job = scope.launch {
                val buf = ByteArray(2048)
                val pkt = DatagramPacket(buf, buf.size)
                while (isActive && isRunning.get()) {
                    try {
                        // receive shrinks the packet length to the size of the last datagram, so
                        // it must be reset to the full buffer or later datagrams would be cut
                        // short.
                        pkt.length = buf.size
                        listenSock.receive(pkt)
                        if (!isActive) break

                        val sender = InetSocketAddress(pkt.address, pkt.port)
                        val len = pkt.length
                        if (len <= 0) continue

                        // Only up to 256 bytes are decoded for prefix matching; command payloads
                        // are copied from the raw buffer using the full length.
                        val text = String(pkt.data, pkt.offset, minOf(len, 256), Charsets.UTF_8)
                        val connectedEndPoint = connectedRemoteEndPoint
                        // Once selected, reject datagrams that do not belong
                        // to this peer and socket; before that, accept only known targets.
                        if (connectedEndPoint != null && (sender != connectedEndPoint || connectedSocket != listenSock)) continue
                        // Before a peer is selected, only datagrams from listed targets pass.
                        // InetSocketAddress equality compares both address and port.
                        if (connectedEndPoint == null && sender !in targets) continue
                        // Every accepted datagram counts as activity, including pings, pongs and
                        // keep-alives, so the watchdog sees the peer as alive while any of them
                        // arrive.
                        lastPeerActivityMs = SystemClock.elapsedRealtime()
                        when {
                            text.startsWith(PUNCH_CMD_PREFIX) -> {
                                if (isEstablishedState.get()) {
                                    val cmdBytes = PUNCH_CMD_PREFIX.toByteArray(Charsets.UTF_8)
                                    // The payload starts after the UTF-8 prefix bytes. A datagram
                                    // holding only the prefix gives a length of 0 and is dropped.
                                    val dataLen = len - cmdBytes.size
                                    if (dataLen > 0) {
                                        val cmdData = ByteArray(dataLen)
                                        System.arraycopy(pkt.data, pkt.offset + cmdBytes.size, cmdData, 0, dataLen)
                                        Log.i(TAG, "Received P2P reverse control command: $dataLen bytes from $sender")
                                        onReverseCommandReceived?.invoke(cmdData)
                                    }
                                }
                            }

                            text.startsWith(PUNCH_PING_PREFIX) -> {
                                // Echoes the sender's nanoTime value unchanged, so the round trip
                                // is measured on the sender's own clock.
                                val ts = text.substring(PUNCH_PING_PREFIX.length)
                                val pong = "$PUNCH_PONG_PREFIX${ts.trim()}".toByteArray(Charsets.UTF_8)
                                listenSock.send(DatagramPacket(pong, pong.size, pkt.address, pkt.port))
                            }
                            text.startsWith(PUNCH_PONG_PREFIX) -> {
                                val startNs = text.substring(PUNCH_PONG_PREFIX.length).trim().toLongOrNull() ?: 0L
                                if (startNs > 0L) {
                                    // Converts nanoseconds to milliseconds. For example, a start
                                    // of 1_000_000_000 with a current nanoTime of 1_012_500_000
                                    // gives 12.5 ms. Values outside 0 to 5000 ms are discarded.
                                    val elapsed = (System.nanoTime() - startNs) / 1_000_000.0
                                    if (elapsed in 0.0..5_000.0) {
                                        currentLatencyMs = elapsed
                                        onLatencyUpdated?.invoke(elapsed)
                                    }
                                }
                            }
                            text.startsWith(PUNCH_SYN) -> {
                                // With sessions enabled, the SYN must carry the session pair in
                                // the order this side expects, or it is ignored.
                                if (sessionEnabled && !P2pHandshake.matches(text, PUNCH_SYN, remoteSession, localSession)) continue
                                val ack = if (sessionEnabled) P2pHandshake.packet(PUNCH_ACK, localSession, remoteSession, SystemClock.elapsedRealtime())
                                    else "$PUNCH_ACK|${SystemClock.elapsedRealtime()}"
                                val ackBytes = ack.toByteArray(Charsets.UTF_8)
                                val ackPkt = DatagramPacket(ackBytes, ackBytes.size, pkt.address, pkt.port)
                                // An ACK is sent for every valid SYN, even after a peer is
                                // selected, so a peer that missed an earlier ACK still gets one.
                                listenSock.send(ackPkt)

                                // claimPeer returns true only for the first SYN or ACK that
                                // establishes the link, so the success callbacks and the loop
                                // start run once per establishment.
                                if (claimPeer(listenSock, sender)) {
                                    isPunching.set(false)
                                    onPunchStatusChanged?.invoke(message(R.string.bridge_message_051, sender, severity = MessageSeverity.SUCCESS))
                                    Log.i(TAG, "P2P punch connected (SYN received): $sender")
                                    // The latency passed here is -1.0 because no round trip has
                                    // been measured yet; the ping loop supplies it later.
                                    onPunchSucceeded?.invoke(sender, -1.0)
                                    startKeepAliveAndPing()
                                }
                            }
                            text.startsWith(PUNCH_ACK) -> {
                                // Receiving a matching ACK also counts as success, since it shows
                                // that this side's SYN reached the peer.
                                if (sessionEnabled && !P2pHandshake.matches(text, PUNCH_ACK, remoteSession, localSession)) continue
                                if (claimPeer(listenSock, sender)) {
                                    isPunching.set(false)
                                    onPunchStatusChanged?.invoke(message(R.string.bridge_message_052, sender, severity = MessageSeverity.SUCCESS))
                                    Log.i(TAG, "P2P punch connected (ACK received): $sender")
                                    onPunchSucceeded?.invoke(sender, -1.0)
                                    startKeepAliveAndPing()
                                }
                            }
                            text.startsWith(PUNCH_KEEPALIVE) -> { /* only refreshes the activity timestamp above */ }
                        }
                    } catch (e: SocketTimeoutException) {
                        // normal
                    } catch (e: Exception) {
                        // Any error other than a timeout, for example the socket being closed by
                        // stop, ends the loop for this socket only.
                        if (isRunning.get()) Log.e(TAG, "Error in punch receive loop: ${e.message}")
                        break
                    }
                }
            }
            listenJobs.add(job)
        }

        // Active SYN sending loop (both IPv4 and IPv6)
        punchJob = scope.launch {
            try {
                val startMs = SystemClock.elapsedRealtime()
                // For example, a timeout of 15 s gives 15000 ms, which is about 100 rounds at 150
                // ms each.
                val timeoutMs = timeoutSeconds * 1000L
                while (isActive && isRunning.get() && !isEstablishedState.get()) {
                    if (SystemClock.elapsedRealtime() - startMs > timeoutMs) {
                        onPunchStatusChanged?.invoke(message(R.string.bridge_message_053, severity = MessageSeverity.ERROR))
                        Log.w(TAG, "P2P hole punch timed out after ${timeoutSeconds}s")
                        break
                    }
                    // A new SYN with a fresh timestamp is built on each round and sent to every
                    // target.
                    val synStr = if (sessionEnabled) P2pHandshake.packet(PUNCH_SYN, localSession, remoteSession, SystemClock.elapsedRealtime()) else "$PUNCH_SYN|${SystemClock.elapsedRealtime()}"
                    val synBytes = synStr.toByteArray(Charsets.UTF_8)
                    for (ep in targets) {
                        try {
                            val pkt = DatagramPacket(synBytes, synBytes.size, ep.address, ep.port)
                            // For UDPv6 per-socket model: pick the right socket for the target address family
                            val targetSock = if (ep.address is java.net.Inet6Address) punchSocketV6 else sock
                            targetSock?.send(pkt)
                        } catch (_: Exception) {}
                    }
                    delay(150)
                }
            } finally {
                // Also runs on cancellation. The flag is left alone after success because the
                // claim path has already cleared it.
                if (!isEstablishedState.get()) isPunching.set(false)
            }
        }
    }

    /**
     * Returns false if a peer is already established, so a second SYN or ACK cannot replace the
     * first socket and endpoint.
     */
    private fun claimPeer(socket: DatagramSocket, endpoint: InetSocketAddress): Boolean {
        synchronized(selectionLock) {
            if (isEstablishedState.get()) return false
            connectedSocket = socket
            connectedRemoteEndPoint = endpoint
            lastPeerActivityMs = SystemClock.elapsedRealtime()
            isEstablishedState.set(true)
            return true
        }
    }

    private fun startKeepAliveAndPing() {
        // Cancels earlier loops so a new establishment never runs two sets of them at once.
        keepAliveJob?.cancel(); pingJob?.cancel(); watchdogJob?.cancel()

        // 15 秒未收到对端任何回包，则判定断线并回调 onDisconnected
        watchdogJob = scope.launch {
            while (isActive && isRunning.get() && isEstablishedState.get()) {
                delay(1_000)
                if (SystemClock.elapsedRealtime() - lastPeerActivityMs > 15_000L) {
                    synchronized(selectionLock) {
                        // Clears the selection under the lock. The listen loops keep running, so a
                        // later SYN or ACK from a listed target can claim the peer again.
                        isEstablishedState.set(false)
                        connectedRemoteEndPoint = null
                        connectedSocket = null
                    }
                    currentLatencyMs = -1.0
                    onLatencyUpdated?.invoke(-1.0)
                    onDisconnected?.invoke()
                    // After this, the keep-alive and ping loops also stop, because they test
                    // isEstablishedState on each pass.
                    break
                }
            }
        }

        keepAliveJob = scope.launch {
            val keepAliveBytes = PUNCH_KEEPALIVE.toByteArray(Charsets.UTF_8)
            while (isActive && isRunning.get() && isEstablishedState.get()) {
                // The endpoint and socket are read into locals, so a reset happening at the same
                // time cannot leave a half-null pair inside one send.
                val ep = connectedRemoteEndPoint
                val sock = connectedSocket
                if (ep != null && sock != null) {
                    try { sock.send(DatagramPacket(keepAliveBytes, keepAliveBytes.size, ep.address, ep.port)) }
                    catch (e: Exception) { Log.e(TAG, "Error sending P2P keepalive: ${e.message}") }
                }
                delay(2500)
            }
        }

        pingJob = scope.launch {
            while (isActive && isRunning.get() && isEstablishedState.get()) {
                val ep = connectedRemoteEndPoint
                val sock = connectedSocket
                if (ep != null && sock != null) {
                    try {
                        // The ping carries System.nanoTime; the PONG handler subtracts it to get
                        // the round-trip time.
                        val pingBytes = "$PUNCH_PING_PREFIX${System.nanoTime()}".toByteArray(Charsets.UTF_8)
                        sock.send(DatagramPacket(pingBytes, pingBytes.size, ep.address, ep.port))
                    } catch (e: Exception) { Log.e(TAG, "Error sending P2P ping: ${e.message}") }
                }
                delay(1500)
            }
        }
    }

    /**
     * Drops the data silently when no peer is established. Send errors are swallowed, and the
     * counters rise only after a send that did not throw.
     */
    fun sendPacket(data: ByteArray, length: Int) {
        if (!isEstablishedState.get() || !isRunning.get()) return
        val sock = connectedSocket ?: return
        val ep = connectedRemoteEndPoint ?: return
        try {
            val cached = cachedSendPacket
            // A new packet is built only on the first send or after the peer changed; otherwise
            // only its data and length are replaced, and its address is kept.
            if (cached == null || lastTargetEp != ep) {
                cachedSendPacket = DatagramPacket(data, length, ep.address, ep.port)
                lastTargetEp = ep
            } else {
                cached.setData(data, 0, length)
            }
            sock.send(cachedSendPacket)
            totalPacketsSent.incrementAndGet(); totalBytesSent.addAndGet(length.toLong())
        } catch (_: Exception) {}
    }

    /**
     * Stops only the peer-specific sending path, while leaving the reusable
     * sockets and cached STUN result intact.
     */
    fun suspendForConflict() {
        // Clearing isRunning first makes every loop exit, including the listen loops, which notice
        // within the one-second receive timeout.
        isRunning.set(false)
        synchronized(selectionLock) {
            isEstablishedState.set(false)
            isPunching.set(false)
            connectedRemoteEndPoint = null
            connectedSocket = null
        }
        // The sockets stay open, so a later startPunching reuses the same local ports and the
        // cached STUN mapping.
        stopJobs()
        cachedSendPacket = null
        lastTargetEp = null
        currentLatencyMs = -1.0
        // Tells listeners the latency is unknown again. onDisconnected is not invoked here.
        onLatencyUpdated?.invoke(-1.0)
    }

    private fun stopJobs() {
        punchJob?.cancel(); keepAliveJob?.cancel(); pingJob?.cancel()
        // Each listen job is cancelled and the list is emptied, so the next startPunching begins
        // with only its own receivers.
        listenJobs.forEach { it.cancel() }; listenJobs.clear()
        watchdogJob?.cancel()
        punchJob = null; keepAliveJob = null; pingJob = null; watchdogJob = null
    }

    fun stop() {
        // The flags are cleared before the jobs and sockets go, so loops that wake up during
        // shutdown exit instead of sending.
        isRunning.set(false); isEstablishedState.set(false); isPunching.set(false)
        stopJobs()

        try {
            // Closing the sockets also ends any receive call that is blocked, through an exception
            // that the listen loop treats as the end of the loop.
            punchSocket?.close(); punchSocketV6?.close()
        } catch (_: Exception) {}
        punchSocket = null; punchSocketV6 = null; connectedSocket = null
        // The STUN cache is dropped along with the socket, so the next probePublicEndPoint queries
        // again for the new port.
        connectedRemoteEndPoint = null; cachedStun = null
        currentLatencyMs = -1.0
        Log.i(TAG, "P2pHolePuncher stopped.")
    }
}
