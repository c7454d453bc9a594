package com.dradebex.transmitter.core

/** 用于流式日志显示的行对象 */
data class UiLogEntry(
    val timestamp: String,
    val message: UiMessage
)
