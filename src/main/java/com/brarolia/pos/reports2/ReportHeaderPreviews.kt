/*
 * Holds one header-title lambda, which renders the shared report skeleton placeholder.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable

internal object ReportHeaderPreviews {

    val headerTitlePreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }
}
