/*
 * Normalizes room codes to uppercase without hyphens or whitespace, and accepts either six digits
 * or 1–16 uppercase letters and digits that are not six digits.
 */
package com.dradebex.transmitter.core.network

import java.util.Locale

object P2pRoomCode {
    fun normalize(value: String): String =
        value.uppercase(Locale.ROOT).filterNot { it == '-' || it.isWhitespace() }

    fun isValid(value: String): Boolean = isLegacy(value) || isRandom(value)

    fun isLegacy(value: String): Boolean =
        value.length == 6 && value.all { it in '0'..'9' }

    fun isRandom(value: String): Boolean =
        value.length in 1..16 &&
            value.all { it in 'A'..'Z' || it in '0'..'9' } && !isLegacy(value)
}
