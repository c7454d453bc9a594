/*
 * Lists NAT classifications as plain enum constants with no data.
 */
package com.dradebex.transmitter.core.network

enum class NatType { Unknown, OpenInternet, FullCone, RestrictedCone, PortRestrictedCone, Symmetric, Blocked }
