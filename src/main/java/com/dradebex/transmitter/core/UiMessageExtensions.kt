/*
 * Builds UiMessage values from a resource id or a raw string, and resolves them to text in
 * Compose. Raw text wins over the resource, and null arguments are formatted as empty strings.
 */
package com.dradebex.transmitter.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** 便捷方法：在 UI 层把 UiMessage 转为字符串 */
@Composable
fun UiMessage.displayText(): String = raw ?: stringResource(resourceId, *arguments.map { it ?: "" }.toTypedArray())

fun message(
    id: Int,
    vararg args: Any?,
    severity: MessageSeverity = MessageSeverity.INFO
) = UiMessage(
    resourceId = id,
    arguments = args.toList(),
    severity = severity
)

fun String.rawMessage() = UiMessage(raw = this)
