/*
 * Checks that compareVersions orders dotted versions numerically, part by part, so 1.10.0 follows
 * 1.9.2. It also treats 1.3 as equal to 1.3.0.
 */
package com.brarolia.pos.core.update

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class VersionComparatorTest {
    @Test
    fun `dotted versions compare part by part as numbers`() {
        val sorted = listOf("1.10.0", "1.3", "2.0.0", "1.3.1", "1.9.2").sortedWith(VersionComparator::compareVersions)
        assertEquals(listOf("1.3", "1.3.1", "1.9.2", "1.10.0", "2.0.0"), sorted)
        assertEquals(0, VersionComparator.compareVersions("1.3", "1.3.0"))
    }
}
