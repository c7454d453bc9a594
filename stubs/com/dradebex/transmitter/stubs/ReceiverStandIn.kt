/*
 * Stand-in for the receiver program on the far side (another program, not rebuilt). It speaks its side of
 * the wire formats that the app's code uses, and counts what arrives:
 * - LAN: DRADEBEX_PULL_HELLO|name|ip|port to the app's 19802, recording the DRADEBEX_PULL_ACK and the app's
 *   DRADEBEX_TX beacons; DRADEBEX_PING answered with DRADEBEX_PONG to the app's 19802; data datagrams counted on its data port;
 *   reverse commands sent from its own address to the app's 19801 and port+1.
 * - P2P: its room signal (role "receiver", snake_case keys, a 32-hex session id in random rooms) published
 *   over MQTT on dradebex/p2p/ROOM and by UDP broadcast on 19802 every second; the sender's signal taken
 *   from both; DRADEBEX_PUNCH_SYN answered with DRADEBEX_PUNCH_ACK; REBOPING: echoed as REBOPONG:; data
 *   counted; REBOCMD: commands sent to the punched endpoint.
 * Run alone beside the app: java -cp ... com.dradebex.transmitter.stubs.ReceiverStandInKt [seconds]
 */
package com.dradebex.transmitter.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

class ReceiverStandIn(
    val name: String = "StandInRX",
    val ip: String = "10.98.0.2",
    val dataPort: Int = 19900,
    private val appIp: String = "10.98.0.1",
) : Closeable {
    private val sockets = CopyOnWriteArrayList<DatagramSocket>()
    private val discovery = bind(ip, 19802)
    private val broadcasts = bind("255.255.255.255", 19802)
    private val data = bind(ip, dataPort)

    val acks = CopyOnWriteArrayList<String>()
    val beacons = CopyOnWriteArrayList<String>()
    val pings = AtomicLong()
    val datagrams = AtomicLong()
    val bytes = AtomicLong()
    @Volatile var lastData = ByteArray(0)
    @Volatile var answerPings = true

    init {
        listen(discovery) { text, packet ->
            when {
                text.startsWith("DRADEBEX_PULL_ACK|") -> acks += text
                text.startsWith("DRADEBEX_PING|") -> {
                    pings.incrementAndGet()
                    // To the app's discovery port at its own address: on this one host the ping's source
                    // address may be this receiver's own.
                    if (answerPings) send(discovery, "DRADEBEX_PONG|${text.split('|')[1]}|-1.0", InetAddress.getByName(appIp), 19802)
                }
            }
        }
        listen(broadcasts) { text, _ ->
            when {
                text.startsWith("DRADEBEX_TX|") -> beacons += text
                text.startsWith("DRADEBEX_P2P_SIGNAL|") -> takeSignal(text.substringAfter('|'), broadcastSignals)
            }
        }
        listen(data) { _, packet -> count(packet) }
    }

    private fun count(packet: DatagramPacket) {
        lastData = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        datagrams.incrementAndGet()
        bytes.addAndGet(packet.length.toLong())
    }

    fun hello(port: Int = dataPort) = send(discovery, "DRADEBEX_PULL_HELLO|$name|$ip|$port", InetAddress.getByName(appIp), 19802)

    /** A reverse command from this receiver's address to one of the app's command ports. */
    fun command(payload: ByteArray, port: Int) = DatagramSocket(InetSocketAddress(ip, 0)).use {
        it.send(DatagramPacket(payload, payload.size, InetAddress.getByName(appIp), port))
    }

    // ── P2P ──
    private var room = ""
    private var session = ""
    private var mqtt: MqttClient? = null
    private var punch: DatagramSocket? = null
    private var publisher: Thread? = null
    @Volatile private var senderSession = ""
    @Volatile var peer: InetSocketAddress? = null
    /** While silent, nothing on the punch socket is answered. */
    @Volatile var silent = false
    /** The sender's signals, as they came over the broker and by broadcast. */
    val mqttSignals = CopyOnWriteArrayList<JSONObject>()
    val broadcastSignals = CopyOnWriteArrayList<JSONObject>()

    /** Joins a room: signals over the broker ("host:port") and by broadcast, and answers the punch. */
    fun joinRoom(roomCode: String, broker: String, random: Boolean) {
        room = roomCode
        session = if (random) UUID.randomUUID().toString().replace("-", "") else ""
        val socket = bind(ip, 0).also { punch = it }
        listen(socket) { text, packet -> onPunchPacket(socket, text, packet) }
        mqtt = MqttClient("tcp://$broker", "StandInRX_${UUID.randomUUID().toString().take(8)}", MemoryPersistence()).apply {
            setCallback(object : MqttCallback {
                override fun messageArrived(topic: String, message: MqttMessage) = takeSignal(String(message.payload), mqttSignals)
                override fun connectionLost(cause: Throwable?) {}
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            connect()
            subscribe("dradebex/p2p/$roomCode", 0)
        }
        publisher = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val json = JSONObject()
                        .put("role", "receiver").put("room_code", room)
                        .put("public_ip", ip).put("public_port", socket.localPort)
                        .put("local_ip", ip).put("local_port", socket.localPort)
                        .put("session_id", session).put("nat_type", "FullCone")
                        .put("timestamp", System.currentTimeMillis()).toString()
                    mqtt?.publish("dradebex/p2p/$room", MqttMessage(json.toByteArray()).apply { qos = 0 })
                    DatagramSocket(InetSocketAddress(ip, 0)).use {
                        it.broadcast = true
                        val signal = "DRADEBEX_P2P_SIGNAL|$json".toByteArray()
                        it.send(DatagramPacket(signal, signal.size, InetAddress.getByName("255.255.255.255"), 19802))
                    }
                    Thread.sleep(1000)
                } catch (_: InterruptedException) {
                    break
                } catch (_: Exception) {
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Stops signalling and closes the punch socket, as a receiver that quits. */
    fun leaveRoom() {
        publisher?.interrupt()
        publisher?.join(2000)
        runCatching { mqtt?.disconnectForcibly(300, 300); mqtt?.close() }
        mqtt = null
        punch?.let { sockets.remove(it); it.close() }
        punch = null
    }

    private fun takeSignal(raw: String, into: MutableList<JSONObject>) {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val role = json.optString("Role", json.optString("role")).lowercase()
        if (role != "sender" || json.optString("RoomCode", json.optString("room_code")) != room) return
        into += json
        senderSession = json.optString("SessionId", json.optString("session_id"))
    }

    private fun onPunchPacket(socket: DatagramSocket, text: String, packet: DatagramPacket) {
        if (silent) return
        val from = InetSocketAddress(packet.address, packet.port)
        when {
            text.startsWith("DRADEBEX_PUNCH_SYN") -> {
                val parts = text.split('|')
                if (session.isNotEmpty() && (parts.size != 4 || parts[2] != senderSession || parts[3] != session)) return
                peer = from
                val nonce = System.nanoTime()
                send(socket, if (session.isEmpty()) "DRADEBEX_PUNCH_ACK|$nonce" else "DRADEBEX_PUNCH_ACK|$nonce|$session|$senderSession", packet.address, packet.port)
            }
            text.startsWith("REBOPING:") -> {
                send(socket, "REBOPONG:" + text.removePrefix("REBOPING:"), packet.address, packet.port)
            }
            text.startsWith("DRADEBEX_KEEPALIVE") || text.startsWith("DRADEBEX_PUNCH_ACK") -> {}
            from == peer -> count(packet)
        }
    }

    /** A REBOCMD: command to the punched endpoint. */
    fun p2pCommand(payload: ByteArray) {
        val to = peer ?: error("no punched endpoint")
        val packet = "REBOCMD:".toByteArray() + payload
        punch!!.send(DatagramPacket(packet, packet.size, to.address, to.port))
    }

    private fun bind(host: String, port: Int) = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(host), port))
        sockets += this
    }

    private fun send(socket: DatagramSocket, text: String, to: InetAddress, port: Int) {
        val payload = text.toByteArray()
        socket.send(DatagramPacket(payload, payload.size, to, port))
    }

    private fun listen(socket: DatagramSocket, onPacket: (String, DatagramPacket) -> Unit) {
        Thread {
            val buffer = ByteArray(4096)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    onPacket(String(packet.data, 0, packet.length), packet)
                } catch (_: Exception) {
                }
            }
        }.apply { isDaemon = true; start() }
    }

    override fun close() {
        leaveRoom()
        sockets.forEach { it.close() }
    }
}

/** Runs the LAN side alone: says hello every 2 s and prints what arrives. */
fun main(args: Array<String>) {
    val seconds = args.firstOrNull()?.toLong() ?: 30
    ReceiverStandIn().use { rx ->
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            rx.hello()
            Thread.sleep(2000)
            println("receiver: acks=${rx.acks.size} beacons=${rx.beacons.size} pings=${rx.pings.get()} datagrams=${rx.datagrams.get()} bytes=${rx.bytes.get()}")
        }
    }
}
