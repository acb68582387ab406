/*
 * Helpers for the hosts of parsed links and for showing byte counts.
 */
package com.belvetec.ang.extension

import java.net.IDN
import java.net.URI
import java.util.Locale

/** The URI's host in ASCII (IDN) form, without the brackets of an IPv6 literal. */
fun URI.getIdnHost(): String = IDN.toASCII(host.orEmpty().removeSurrounding("[", "]"), IDN.ALLOW_UNASSIGNED)

/** Byte count for display: "512 B", "1.5 KB", "2.0 GB" (1024 steps). */
fun Long.toTrafficString(): String {
    val units = listOf("B", "KB", "MB", "GB", "TB", "PB")
    var value = toDouble()
    var unit = 0
    // Divides by 1024 until below 1024 or at PB; 1536 gives "1.5 KB", while 512 stays "512 B".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$this B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}
