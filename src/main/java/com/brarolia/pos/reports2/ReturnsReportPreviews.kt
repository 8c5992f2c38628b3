/*
 * Holds three lambdas for the returns report: a small note text, an empty-period state and a
 * skeleton banner.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

internal object ReturnsReportPreviews {

    /**
     * The note is a literal string at a fixed 11 sp, so any change to its wording or size is made
     * here.
     */
    val noteBannerPreview: @Composable c.() -> Unit = {
        Text(
            text = "* neto despu\u00e9s de devoluciones \u00b7 las devoluciones legadas (sin MOD-26) se listan con monto $0",
            color = AppPalette.Steel,
            fontSize = 11.sp,
        )
    }

    /**
     * Passes false positionally, a short title as message and a longer sentence as actionLabel.
     * The action does nothing.
     */
    val emptyPeriodPreview: @Composable c.() -> Unit = {
        ReportComposables.EmptyState(
            false,
            message = "Sin operaciones en este periodo",
            actionLabel = "No hubo movimientos del tipo seleccionado en este rango.",
            onAction = {},
        )
    }

    val returnsBannerPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }
}
