/*
 * Immutable snapshot of what the main screen shows: USB link, wireless mode settings, streaming
 * statistics, discovered receivers, activity flags, language and logs. Being a data class, copy()
 * builds a new snapshot that changes some fields and keeps the rest.
 */
package com.dradebex.transmitter.ui

import com.dradebex.transmitter.R
import com.dradebex.transmitter.core.MessageSeverity
import com.dradebex.transmitter.core.UiLogEntry
import com.dradebex.transmitter.core.UiMessage
import com.dradebex.transmitter.core.message
import com.dradebex.transmitter.core.network.DiscoveredNode

data class MainUiState(
    // 物理链路 (USB) 状态
    val isUsbConnected: Boolean = false,
    val hasUsbPermission: Boolean = false,
    val usbStatusMessage: UiMessage = message(R.string.bridge_message_001, severity = MessageSeverity.INFO),
    val isLegacyCdc: Boolean = false,
    // 无线模式配置
    val selectedMode: TransmissionMode = TransmissionMode.LAN,
    val lanTargetIp: String = "192.168.1.100",
    val lanTargetPort: String = "19800",
    val p2pRoomCode: String = "",
    // 无线链路 (Tx) 状态
    val isStreaming: Boolean = false,
    val packetsPerSecond: Double = 0.0,
    val bytesPerSecond: Double = 0.0,
    val totalPackets: Long = 0,
    // RTT 延迟（毫秒），默认值为 -1
    val roundTripLatencyMs: Double = -1.0,
    // 局域网探测发现的节点
    val discoveredReceivers: List<DiscoveredNode> = emptyList(),
    // 整体状态描述
    val statusMessage: UiMessage = message(R.string.bridge_message_002, severity = MessageSeverity.SUCCESS),
    // 活动指示用的状态标志
    val isActivityDetected: Boolean = false,
    val isUdpActive: Boolean = false,
    val isCmdLedActive: Boolean = false,
    // 链路是否建立
    val isStreamRunning: Boolean = false,
    // 当前语言偏好设置，默认 auto
    val selectedLanguageCode: String = "auto",
    val logs: List<UiLogEntry> = emptyList()
)
