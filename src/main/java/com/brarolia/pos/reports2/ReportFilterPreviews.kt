/*
 * Holds two filter lambdas: one shows the report skeleton, the other an empty state.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable

internal object ReportFilterPreviews {

    val filterPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    /**
     * With no message passed, EmptyState's default text is used.
     */
    val filterEmptyPreview: @Composable c.() -> Unit = {
        ReportComposables.EmptyState(
            false,
            onAction = {},
        )
    }
}
