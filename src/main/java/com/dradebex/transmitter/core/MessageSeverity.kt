/*
 * Severity levels for UiMessage, where INFO is the default.
 */
package com.dradebex.transmitter.core

enum class MessageSeverity { INFO, SUCCESS, WARNING, ERROR }
