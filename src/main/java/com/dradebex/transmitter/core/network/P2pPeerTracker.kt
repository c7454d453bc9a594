/*
 * Records when each session id was last seen. Each observation first drops entries older than
 * ttlMs, then reports Conflict while more than one session is live, or else the single session
 * with the time it counts as settled.
 */
package com.dradebex.transmitter.core.network

class P2pPeerTracker(private val ttlMs: Long = 10_000L, private val settleMs: Long = 3_000L) {
    private val lastSeen = mutableMapOf<String, Long>()
    private var readyAt = 0L
    private var conflicted = false

    sealed class Result {
        data class Single(val session: String, val readyAt: Long) : Result()
        object Conflict : Result()
    }

    fun observe(session: String, now: Long): Result {
        require(P2pHandshake.validSession(session))
        lastSeen.entries.removeAll { now - it.value > ttlMs }
        // For example, a first sighting at 1000 with the default settleMs gives readyAt 4000;
        // readyAt restarts only when nothing is live or a conflict has cleared.
        if (lastSeen.isEmpty()) readyAt = now + settleMs
        lastSeen[session] = now
        if (lastSeen.size > 1) {
            conflicted = true
            return Result.Conflict
        }
        if (conflicted) {
            conflicted = false
            readyAt = now + settleMs
        }
        return Result.Single(session, readyAt)
    }

    fun clear() {
        lastSeen.clear()
        readyAt = 0L
        conflicted = false
    }
}
