package com.dradebex.transmitter.core.network

/**
 * Outcome of a STUN probe. A missing address, NAT type or server reads as "", Unknown and "". The local
 * ip, the elapsed time and the error text are taken as StunClient gives them and not kept.
 */
class StunResult(
    val success: Boolean,
    publicAddress: String?,
    val publicPort: Int,
    localIp: String,
    val localPort: Int,
    natType: NatType?,
    serverUsed: String?,
    elapsedMs: Double,
    error: String? = null
) {
    val publicAddress: String = publicAddress ?: ""
    val natType: NatType = natType ?: NatType.Unknown
    val serverUsed: String = serverUsed ?: ""
}
