package com.brarolia.pos.core.binding

/**
 * Deterministically formats an installation id into the merchant-facing
 * `caja-XXXXX` code. Pure function of the installation id: the same input
 * always produces the same code.
 *
 * Derivation: strip the id's dashes, take the first 8 characters and parse
 * them as hex, then keep the low 25 bits as five base-32 characters.
 */
object CajaCodeFormatter {
    /**
     * 32 symbols, one per 5-bit value. I, L, O and U are absent.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    fun format(installationId: String): String {
        // Short or non-hex input yields null and falls back to the hash, which is masked at each
        // step to stay within 32 bits.
        val hex = installationId.replace("-", "").take(8).takeIf { it.length == 8 }?.toLongOrNull(radix = 16)
            // Fallback for unexpected id shapes — still fully
            // deterministic for a given input.
            ?: installationId.fold(0L) { acc, ch -> (acc * 31 + ch.code) and 0xFFFFFFFFL }
        // For example, id "12345678-…" parses to 0x12345678, the mask keeps 0x345678, and the
        // result is "caja-38NKR".
        var bits = hex and ((1L shl 25) - 1) // 5 base-32 chars
        val chars = CharArray(5)
        for (i in 4 downTo 0) {
            chars[i] = ALPHABET[(bits and 0x1F).toInt()]
            bits = bits shr 5
        }
        val part = chars.concatToString()
        return "caja-$part"
    }
}
