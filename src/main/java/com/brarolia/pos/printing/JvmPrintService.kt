/*
 * Carries a print service's name and, when known, its make-and-model string.
 */
package com.brarolia.pos.printing

data class JvmPrintService(
    val name: String,
    val makeAndModel: String?,
)
