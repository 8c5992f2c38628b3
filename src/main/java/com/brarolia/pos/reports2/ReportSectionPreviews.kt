/*
 * Holds three composable lambdas for the report header, totals and date range sections. All three
 * render the same report skeleton, so none of them shows real data.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable

internal object ReportSectionPreviews {

    val headerPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    val totalsPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    val dateRangePreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }
}
