package com.brarolia.pos.printing

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

/** IPv4 addresses of the interfaces that are up, without loopback and link-local ones; empty on any failure. */
internal fun getLocalIpAddresses(): List<String> = runCatching {
    // Failures while listing interfaces give an empty list, so callers get "no addresses" instead
    // of an exception.
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
        .flatMap { it.interfaceAddresses }
        .map { it.address }
        .filterIsInstance<Inet4Address>()
        .filterNot { it.isLinkLocalAddress || it.isLoopbackAddress }
        .mapNotNull { it.hostAddress }
}.getOrDefault(emptyList())

/** Whether a TCP connection to [host]:[port] opens within [timeout] milliseconds. */
internal fun isHostReachable(host: String, port: Int, timeout: Int): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeout) }; true }
        .getOrDefault(false)
