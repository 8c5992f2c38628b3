package com.brarolia.pos.core.text

object EmojiFilter {
    /**
     * Removes emoji and emoji-related code points (variation selectors, zero width joiner,
     * combining keycap, ‼ and ⁉) from [str].
     */
    fun strip(str: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < str.length) {
            val c = str[i]
            var cp = c.code
            // Combine a surrogate pair into a single code point.
            val pair = Character.isHighSurrogate(c) && i + 1 < str.length && Character.isLowSurrogate(str[i + 1])
            // Example: 0xD83D, 0xDE00 gives 0x10000 + (0x3D shl 10) + 0x200 = 0x1F600.
            if (pair) cp = 0x10000 + ((c.code - 0xD800) shl 10) + (str[i + 1].code - 0xDC00)
            val isEmoji =
                cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF ||
                cp in 0x2B00..0x2BFF || cp in 0xFE00..0xFE0F ||
                cp == 0x200D || cp == 0x20E3 || cp == 0x203C || cp == 0x2049
            val step = if (pair) 2 else 1
            if (!isEmoji) out.append(str, i, i + step)
            i += step
        }
        return out.toString()
    }
}
