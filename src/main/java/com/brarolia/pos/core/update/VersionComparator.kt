package com.brarolia.pos.core.update

object VersionComparator {
    /** Compares dotted versions part by part as numbers ("1.10.0" > "1.9.2"); a missing part counts as 0. */
    fun compareVersions(a: String, b: String): Int {
        val left = parts(a)
        val right = parts(b)
        for (i in 0 until maxOf(left.size, right.size)) {
            val result = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    // Only a part's leading digits count, so "0-beta" reads as 0.
    private fun parts(version: String): List<Int> =
        version.trim().split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}
