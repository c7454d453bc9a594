package com.dradebex.transmitter.core.network

/** 局域网发现的节点信息 */
data class DiscoveredNode(
    val hostName: String,
    val ipAddress: String,
    val port: Int = LanSenderEngine.DEFAULT_DATA_PORT,
    val isSender: Boolean = false,
    var lastSeen: Long = System.currentTimeMillis()
)
