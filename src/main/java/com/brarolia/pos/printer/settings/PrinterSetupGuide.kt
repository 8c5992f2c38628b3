/*
 * Holds a setup guide: a title, ordered step texts and an optional footnote.
 */
package com.brarolia.pos.printer.settings

internal data class PrinterSetupGuide(
    val title: String,
    val steps: List<String>,
    val footnote: String? = null,
)
