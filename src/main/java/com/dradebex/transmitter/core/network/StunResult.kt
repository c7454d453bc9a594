package com.dradebex.transmitter.core.network

/**
 * Outcome of a STUN probe. A missing address, NAT type or server reads as "", Unknown and "".
 */
class StunResult(
    val success: Boolean,
    publicAddress: String?,
    val publicPort: Int,
    val localIp: String,
    val localPort: Int,
    natType: NatType?,
    serverUsed: String?,
    val elapsedMs: Double,
    val error: String? = null
) {
    val publicAddress: String = publicAddress ?: ""
    val natType: NatType = natType ?: NatType.Unknown
    val serverUsed: String = serverUsed ?: ""
}
