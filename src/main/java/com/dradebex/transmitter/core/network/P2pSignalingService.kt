/*
 * Discovers peers in a room by listening on two channels at once, a LAN UDP socket and an MQTT
 * topic on public brokers, and publishes this device's own signal on both. startListening stops
 * any previous run, normalizes the room code and launches one coroutine per channel, each tagged
 * with the current generation number. Every path that receives text funnels into
 * processIncomingJson, which parses the JSON, filters it by role and room, and hands a
 * P2pSignalMessage to onPeerDiscovered. stop bumps the generation, so loops and late callbacks
 * from an older run see that they are stale and exit.
 */
package com.dradebex.transmitter.core.network

import android.util.Log
import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.core.message
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

class P2pSignalingService {
    companion object {
        const val TAG = "P2pSignalingService"
        const val LOCAL_SIGNAL_PORT = 19802
        
        /**
         * startMqttClient tries brokers in list order; the list comes from hostListSetting, given
         * a setting key and a default of three host and port pairs.
         */
        private val MQTT_BROKERS = hostListSetting("dradebex.mqtt.brokers", listOf(
            Pair("broker-cn.emqx.io", 1883),
            Pair("broker.emqx.io", 1883),
            Pair("broker.hivemq.com", 1883)
        ))
    }

    /**
     * Both callbacks may run on background threads: the UDP coroutine, the MQTT client's callback
     * or the IO scope.
     */
    var onPeerDiscovered: ((P2pSignalMessage) -> Unit)? = null
    var onStatusChanged: ((UiMessage) -> Unit)? = null

    private val isRunning = AtomicBoolean(false)
    /**
     * Session counter: each stop() increments it, and each coroutine keeps the value it started
     * with, so work from an earlier run fails isCurrent even after a later run sets isRunning back
     * to true.
     */
    private val generation = AtomicLong(0)
    private var localUdpJob: Job? = null
    private var mqttJob: Job? = null
    private var localSocket: DatagramSocket? = null
    @Volatile
    private var activeClient: MqttClient? = null
    /**
     * Normalized room code for the current run; incoming signals and publishSignal must match it
     * exactly, and it is empty while stopped.
     */
    @Volatile
    private var activeRoomCode: String = ""

    /**
     * The listener loops and the publish coroutines all run here; stop() cancels only the two
     * listener jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Synchronized
    fun startListening(roomCode: String) {
        // Stopping first invalidates the old generation and releases the port and broker
        // connection before new jobs claim them.
        stop()
        activeRoomCode = roomCode.trim().replace(" ", "")
        // A room code that is blank after normalization leaves the service stopped. For example, "
        // 12 34 " becomes "1234".
        if (activeRoomCode.isEmpty()) return

        isRunning.set(true)
        onStatusChanged?.invoke(message(R.string.bridge_message_047, activeRoomCode, severity = MessageSeverity.INFO))

        // Read after stop() has incremented the counter, so this value identifies the new run.
        val session = generation.get()
        startLocalUdpListener(session)
        startMqttClient(session, activeRoomCode)
    }

    private fun isCurrent(session: Long): Boolean = isRunning.get() && generation.get() == session

    private fun startLocalUdpListener(session: Long) {
        localUdpJob = scope.launch {
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket(null)
                synchronized(this@P2pSignalingService) {
                    // The check and the bind share the lock with stop(), so a stop() racing this
                    // launch either prevents the bind or sees localSocket and closes it.
                    if (!isCurrent(session)) return@launch
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(LOCAL_SIGNAL_PORT))
                    localSocket = socket
                }

                val buffer = ByteArray(4096)
                val packet = DatagramPacket(buffer, buffer.size)

                while (isActive && isCurrent(session)) {
                    try {
                        packet.length = buffer.size
                        socket.receive(packet)
                        if (!isCurrent(session) || packet.length >= buffer.size) continue
                        val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                        if (text.startsWith("DRADEBEX_P2P_SIGNAL|")) {
                            val jsonStr = text.substring("DRADEBEX_P2P_SIGNAL|".length)
                            processIncomingJson(jsonStr, session)
                        }
                    } catch (e: Exception) {
                        // Any receive failure ends the loop, including the socket exception thrown
                        // when stop() closes the socket to unblock receive.
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Local UDP signal listener error: ${e.message}")
            } finally {
                synchronized(this@P2pSignalingService) {
                    // Identity check, so a finishing old listener never clears a socket that a
                    // newer run has already stored.
                    if (localSocket === socket) {
                        localSocket = null
                    }
                }
                socket?.close()
            }
        }
    }

    private fun topic(roomCode: String): String = "dradebex/p2p/$roomCode"

    private fun startMqttClient(session: Long, room: String) {
        mqttJob = scope.launch {
            // Failover loop: each broker is held until its connection drops or fails, then the
            // next is tried, and after the whole list there is a 1 s pause before starting over.
            while (isActive && isCurrent(session)) {
                for ((host, port) in MQTT_BROKERS) {
                    if (!isCurrent(session) || !isActive) break
                    var client: MqttClient? = null
                    try {
                        onStatusChanged?.invoke(message(R.string.bridge_message_048, host, severity = MessageSeverity.INFO))

                        // Random 8-hex-character suffix, so each connection gets a distinct client
                        // id.
                        val clientId = "ReboAndroidSender_${UUID.randomUUID().toString().replace("-", "").take(8)}"
                        val newClient = MqttClient("tcp://$host:$port", clientId, MemoryPersistence())
                        client = newClient

                        // Automatic reconnect is off because the surrounding loop does its own
                        // reconnecting by moving to the next broker.
                        val options = MqttConnectOptions().apply {
                            isCleanSession = true
                            keepAliveInterval = 60
                            connectionTimeout = 10
                            isAutomaticReconnect = false
                            maxInflight = 20
                        }
                        newClient.timeToWait = 10_000

                        newClient.setCallback(object : MqttCallbackExtended {
                            override fun messageArrived(topicName: String?, message: MqttMessage?) {
                                // Only this room's topic is handled. Retained messages and
                                // payloads over 4096 bytes are ignored, which matches the UDP size
                                // limit.
                                if (topicName != topic(room) || message == null) return
                                if (message.isRetained || message.payload.size > 4096) return
                                val rawJson = String(message.payload, Charsets.UTF_8)
                                processIncomingJson(rawJson, session)
                            }
                            override fun connectionLost(cause: Throwable?) {
                                Log.w(TAG, "MQTT connection lost: ${cause?.message}")
                            }
                            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                            override fun connectComplete(reconnect: Boolean, serverURI: String?) {}
                        })

                        newClient.connect(options)
                        // return@launch inside try still runs the finally block, so a connection
                        // made after stop() is closed again.
                        if (!isCurrent(session)) return@launch
                        newClient.subscribe(topic(room), 0)
                        synchronized(this@P2pSignalingService) {
                            if (!isCurrent(session)) return@launch
                            activeClient = newClient
                        }
                        onStatusChanged?.invoke(message(R.string.bridge_message_049, room, severity = MessageSeverity.INFO))
                        Log.i(TAG, "Connected to MQTT broker $host for room $activeRoomCode")

                        // Polls once a second; a dropped connection only shows up here, via
                        // isConnected, since connectionLost just logs.
                        while (isActive && isCurrent(session) && newClient.isConnected) {
                            delay(1000)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "MQTT broker connection error: ${e.message}")
                    } finally {
                        // Cleanup is wrapped in runCatching so that a failing disconnect cannot
                        // skip close or the activeClient reset.
                        runCatching { client?.disconnectForcibly(300, 300) }
                        runCatching { client?.close() }
                        synchronized(this@P2pSignalingService) {
                            if (activeClient === client) activeClient = null
                        }
                    }
                }
                // If every broker fails fast, this pause limits retries to about one pass over the
                // list per second.
                delay(1_000)
            }
        }
    }

    private fun processIncomingJson(rawJson: String, session: Long) {
        // The session check also drops messages that arrive from an older run's socket or client
        // after a restart.
        if (!isCurrent(session) || rawJson.isBlank()) return
        try {
            val json = JSONObject(rawJson.trim())
            
            // Parse role and room code
            val role = when {
                // Each field checks PascalCase, then snake_case, then camelCase, and the first key
                // present wins even if its value is empty. For example, {"Role":"","role":"host"}
                // yields an empty role, and the signal is ignored.
                json.has("Role") -> json.optString("Role", "")
                json.has("role") -> json.optString("role", "")
                else -> ""
            }.lowercase()

            val roomCodeRaw = when {
                json.has("RoomCode") -> json.optString("RoomCode", "")
                json.has("room_code") -> json.optString("room_code", "")
                json.has("roomCode") -> json.optString("roomCode", "")
                else -> ""
            }
            // Normalized the same way as activeRoomCode, so "12 34" from a peer matches local
            // "1234".
            val roomCode = roomCodeRaw.trim().replace(" ", "")

            // Ignore signals without a role or for another room
            if (role.isEmpty() || roomCode != activeRoomCode) {
                return
            }

            val publicIp = when {
                json.has("PublicIp") -> json.optString("PublicIp", "")
                json.has("public_ip") -> json.optString("public_ip", "")
                json.has("publicIp") -> json.optString("publicIp", "")
                else -> ""
            }

            val publicPort = when {
                json.has("PublicPort") -> json.optInt("PublicPort", 0)
                json.has("public_port") -> json.optInt("public_port", 0)
                json.has("publicPort") -> json.optInt("publicPort", 0)
                else -> 0
            }

            val publicIpv6 = when {
                json.has("PublicIpv6") -> json.optString("PublicIpv6", "")
                json.has("public_ipv6") -> json.optString("public_ipv6", "")
                json.has("publicIpv6") -> json.optString("publicIpv6", "")
                else -> ""
            }

            val ipv6Port = when {
                json.has("Ipv6Port") -> json.optInt("Ipv6Port", 0)
                json.has("ipv6_port") -> json.optInt("ipv6_port", 0)
                json.has("ipv6Port") -> json.optInt("ipv6Port", 0)
                else -> 0
            }

            val localIp = when {
                json.has("LocalIp") -> json.optString("LocalIp", "")
                json.has("local_ip") -> json.optString("local_ip", "")
                json.has("localIp") -> json.optString("localIp", "")
                else -> ""
            }

            val localPort = when {
                json.has("LocalPort") -> json.optInt("LocalPort", 0)
                json.has("local_port") -> json.optInt("local_port", 0)
                json.has("localPort") -> json.optInt("localPort", 0)
                else -> 0
            }

            val natType = when {
                json.has("NatType") -> json.optString("NatType", "FullCone")
                json.has("nat_type") -> json.optString("nat_type", "FullCone")
                json.has("natType") -> json.optString("natType", "FullCone")
                else -> "FullCone"
            }

            val timestamp = when {
                // A missing or non-numeric timestamp falls back to the local clock, so the field
                // is always set.
                json.has("Timestamp") -> json.optLong("Timestamp", System.currentTimeMillis())
                json.has("timestamp") -> json.optLong("timestamp", System.currentTimeMillis())
                else -> System.currentTimeMillis()
            }

            val sessionId = when {
                json.has("SessionId") -> json.optString("SessionId", "")
                json.has("session_id") -> json.optString("session_id", "")
                else -> json.optString("sessionId", "")
            }

            val message = P2pSignalMessage(
                role = role,
                roomCode = roomCode,
                publicIp = publicIp,
                publicPort = publicPort,
                localIp = localIp,
                localPort = localPort,
                publicIpv6 = publicIpv6,
                ipv6Port = ipv6Port,
                sessionId = sessionId,
                natType = natType,
                timestamp = timestamp
            )

            Log.i(TAG, "Discovered peer signal: role=$role, room=$roomCode, public=$publicIp:$publicPort, local=$localIp:$localPort, ipv6=$publicIpv6:$ipv6Port")
            onPeerDiscovered?.invoke(message)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse signal JSON: ${e.message}, raw: $rawJson")
        }
    }

    /**
     * Publishes our local peer discovery signal over all active channels.
     */
    fun publishSignal(signal: P2pSignalMessage): Boolean {
        val roomCode = signal.roomCode.trim().replace(" ", "")
        // The generation is read without locking; if stop() runs after this point, the broadcast
        // coroutine's isCurrent check skips the send.
        val session = generation.get()
        if (!isCurrent(session) || roomCode != activeRoomCode) return false

        val json = JSONObject().apply {
            // Write each field in both key casings.
            put("Role", signal.role)
            put("RoomCode", roomCode)
            put("PublicIp", signal.publicIp)
            put("PublicPort", signal.publicPort)
            put("LocalIp", signal.localIp)
            put("LocalPort", signal.localPort)
            put("PublicIpv6", signal.publicIpv6)
            put("Ipv6Port", signal.ipv6Port)
            put("SessionId", signal.sessionId)
            put("NatType", signal.natType)
            put("Timestamp", signal.timestamp)
            
            put("role", signal.role)
            put("room_code", roomCode)
            put("public_ip", signal.publicIp)
            put("public_port", signal.publicPort)
            put("local_ip", signal.localIp)
            put("local_port", signal.localPort)
            put("public_ipv6", signal.publicIpv6)
            put("ipv6_port", signal.ipv6Port)
            put("session_id", signal.sessionId)
            put("nat_type", signal.natType)
            put("timestamp", signal.timestamp)
        }.toString()

        // The MQTT payload is bare JSON, while the UDP copy carries the prefix that the local
        // listener requires.
        val payloadBytes = json.toByteArray(Charsets.UTF_8)

        // 1. Broadcast via Local UDP Broadcast
        scope.launch {
            try {
                if (!isCurrent(session)) return@launch
                val message = "DRADEBEX_P2P_SIGNAL|$json"
                val msgBytes = message.toByteArray(Charsets.UTF_8)
                // Fire and forget: a one-off socket sends a limited broadcast to LOCAL_SIGNAL_PORT
                // on the local network, and failures are swallowed.
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    val address = InetAddress.getByName("255.255.255.255")
                    val packet = DatagramPacket(msgBytes, msgBytes.size, address, LOCAL_SIGNAL_PORT)
                    socket.send(packet)
                }
            } catch (_: Exception) {}
        }

        // 2. Publish via cloud MQTT
        val client = activeClient
        // Uses the snapshot taken from the volatile field, so a concurrent stop() clearing
        // activeClient does not affect this call.
        if (client != null && client.isConnected) {
            try {
                val mqttMsg = MqttMessage(payloadBytes).apply {
                    qos = 0
                    isRetained = false
                }
                client.publish(topic(roomCode), mqttMsg)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Error publishing signal via MQTT: ${e.message}")
            }
        }
        
        // False means no MQTT delivery was attempted successfully; the UDP broadcast may still
        // have gone out, but its result is never reported.
        return false
    }

    @Synchronized
    fun stop() {
        isRunning.set(false)
        // Done before anything else, so every running loop and pending callback sees isCurrent
        // false from now on.
        generation.incrementAndGet()
        
        // Closing the socket makes a blocked receive throw, which ends the UDP loop.
        localSocket?.close()
        localSocket = null
        
        mqttJob?.cancel()
        localUdpJob?.cancel()
        mqttJob = null
        localUdpJob = null
        
        val client = activeClient
        activeClient = null
        if (client != null) {
            // Disconnecting can wait up to the 300 ms timeouts, so it runs off the lock instead of
            // blocking the synchronized stop() and startListening.
            scope.launch(Dispatchers.IO) {
                runCatching { client.disconnectForcibly(300, 300) }
                    .onFailure { Log.w(TAG, "Force disconnect error: ${it.message}") }
                runCatching { client.close() }
            }
        }
        activeRoomCode = ""
        Log.i(TAG, "P2pSignalingService stopped.")
    }
}
