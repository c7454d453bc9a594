/*
 * Builds and checks handshake strings of the form prefix|nonce|first-session|second-session, where
 * each session is 32 lowercase hex characters.
 */
package com.dradebex.transmitter.core.network

object P2pHandshake {
    fun validSession(value: String): Boolean = value.length == 32 &&
        value.all { it in '0'..'9' || it in 'a'..'f' }

    fun packet(prefix: String, local: String, remote: String, nonce: Long): String =
        "$prefix|$nonce|$local|$remote"

    /**
     * The session order is swapped from packet, so a string the peer built as packet(prefix,
     * itsLocal, ourLocal, n) matches here.
     */
    fun matches(text: String, prefix: String, remote: String, local: String): Boolean {
        val parts = text.split('|')
        return parts.size == 4 && parts[0] == prefix &&
            parts[1].toLongOrNull() != null && validSession(remote) && validSession(local) &&
            parts[2] == remote && parts[3] == local
    }
}
