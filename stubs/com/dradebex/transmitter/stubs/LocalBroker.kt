/*
 * The real MQTT broker (io.moquette:moquette-broker from Maven Central) on loopback, where the broker
 * setting points the app and the receiver stand-in; not part of the app.
 */
package com.dradebex.transmitter.stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Properties

object LocalBroker {
    const val ADDRESS = "127.0.0.1:11883"
    private var server: Server? = null

    @Synchronized
    fun start() {
        // One broker serves the whole JVM, whichever test sandbox started it.
        if (server != null || runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 11883), 500) } }.isSuccess) return
        server = Server().apply {
            startServer(MemoryConfig(Properties().apply {
                setProperty("host", "127.0.0.1")
                setProperty("port", "11883")
                setProperty("websocket_port", "disabled")
                setProperty("allow_anonymous", "true")
                setProperty("persistence_enabled", "false")
            }))
        }
    }
}
