/*
 * Checks that spaces, dashes, parentheses and a +52 or +521 prefix are stripped down to the
 * 10-digit number, and that a 7-digit or null input gives null.
 */
package com.brarolia.pos.shared.api.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PhoneNormalizerTest {
    @Test
    fun `phones normalize to the 10-digit national number`() {
        assertEquals("5512345678", PhoneNormalizer.normalize("55 1234-5678"))
        assertEquals("5512345678", PhoneNormalizer.normalize("+52 (55) 1234 5678"))
        assertEquals("5512345678", MxPhone.normalize("+521 55 1234 5678"))
        assertNull(PhoneNormalizer.normalize("1234567"))
        assertNull(PhoneNormalizer.normalize(null))
    }
}
