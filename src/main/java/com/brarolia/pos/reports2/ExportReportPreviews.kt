/*
 * Holds two composable lambdas for the report export controls: the bar lambda is empty and draws
 * nothing, while the button lambda draws one icon.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.d.aw
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

internal object ExportReportPreviews {

    val exportBarPreview: @Composable aw.() -> Unit = {}

    /**
     * The content description gives screen readers a label, and the tint comes from the shared app
     * palette.
     */
    val exportButtonPreview: @Composable () -> Unit = {
        Icon(
            androidx.compose.c.a.b.C.a(Icons.Default),
            contentDescription = "Exportar reporte",
            tint = AppPalette.Steel,
        )
    }
}
