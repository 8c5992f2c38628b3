/*
 * Holds report header metadata as a plain class with hand-written equality, so the logo byte array
 * is compared, hashed and printed by content rather than by reference.
 */
package com.brarolia.pos.core.report

class ReportMeta(
    businessName: String,
    rfc: String? = null,
    generatedAt: String,
    logoPngBytes: ByteArray? = null,
) {
    val businessName: String = businessName
    val rfc: String? = rfc
    val generatedAt: String = generatedAt
    val logoPngBytes: ByteArray? = logoPngBytes

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportMeta) return false
        // byteArrayEquals treats two null logos as equal, but a null logo never matches a non-null
        // one.
        return businessName == other.businessName &&
            rfc == other.rfc &&
            generatedAt == other.generatedAt &&
            byteArrayEquals(logoPngBytes, other.logoPngBytes)
    }

    override fun hashCode(): Int {
        var result = businessName.hashCode()
        result = 31 * result + (rfc?.hashCode() ?: 0)
        result = 31 * result + generatedAt.hashCode()
        // contentHashCode keeps the hash consistent with content-based equals, and a null logo
        // contributes 0.
        result = 31 * result + (logoPngBytes?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ReportMeta(businessName=$businessName, rfc=$rfc, generatedAt=$generatedAt, logoPngBytes=${logoPngBytes?.contentToString()})"
}
