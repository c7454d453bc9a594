package com.dradebex.transmitter.core.network

/**
 * A host list that a Java system property can replace, as "host:port,host:port"; unset, the default
 * list stands.
 */
internal fun hostListSetting(property: String, default: List<Pair<String, Int>>): List<Pair<String, Int>> =
    System.getProperty(property)?.takeIf { it.isNotBlank() }?.split(",")?.map {
        it.trim().substringBeforeLast(":") to it.trim().substringAfterLast(":").toInt()
    } ?: default
