package com.dradebex.transmitter.core

/** 用于在核心层抛送的“待翻译”消息块 */
data class UiMessage(
    val resourceId: Int = 0,
    val arguments: List<Any?> = emptyList(),
    val raw: String? = null,
    val severity: MessageSeverity = MessageSeverity.INFO
)
