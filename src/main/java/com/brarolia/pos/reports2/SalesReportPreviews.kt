/*
 * Holds two sales report lambdas: a skeleton placeholder and an empty state.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable

internal object SalesReportPreviews {

    val salesPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    /**
     * Only false and a no-op action are passed, so the message uses its default.
     */
    val salesEmptyState: @Composable c.() -> Unit = {
        ReportComposables.EmptyState(
            false,
            onAction = {},
        )
    }
}
