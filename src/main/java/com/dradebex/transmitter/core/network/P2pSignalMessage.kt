package com.dradebex.transmitter.core.network

/**
 * P2P 信令消息 — 用于打洞协商
 */
data class P2pSignalMessage(
    val role: String,
    val roomCode: String,      // 房间号
    val publicIp: String,      // NAT 映射的公网 IP
    val publicPort: Int,       // NAT 映射的公网 UDP 端口
    val localIp: String,       // 设备局域网 IP
    val localPort: Int,        // UDP socket 绑定的端口
    val publicIpv6: String = "",
    val ipv6Port: Int = 0,
    val sessionId: String = "",
    val natType: String = "FullCone",  // 本端 NAT 类型
    val timestamp: Long = System.currentTimeMillis()
)
