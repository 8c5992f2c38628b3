/*
 * Holds four composable lambdas for report table parts, each rendering the shared report skeleton.
 * As a result, the table, totals, footer and empty variants look the same.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable

internal object ReportTablePreviews {

    val tablePreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    val tableTotalsPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    val tableFooterPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    /**
     * The empty variant also shows the skeleton rather than calling ReportComposables.EmptyState.
     */
    val tableEmptyPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }
}
