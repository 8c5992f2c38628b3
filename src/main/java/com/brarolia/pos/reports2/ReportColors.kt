package com.brarolia.pos.reports2

import com.brarolia.pos.core.theme.EnaroPalette

/** Status colours of the report screens, taken from the app palette. */
object ReportColors {
    val highlight = EnaroPalette.Highlight
    val danger = EnaroPalette.Danger
    val success = EnaroPalette.Success
    val negativeAmount = EnaroPalette.DangerText
    val positiveAmount = EnaroPalette.SuccessText
    val Positive = EnaroPalette.Success
    val Outflow = EnaroPalette.Danger
    val Critical = EnaroPalette.Danger
    val Low = EnaroPalette.Warning
}
