/*
 * Groups four composable lambdas for chart pieces that take the receiver type c. Each renders the
 * same report skeleton placeholder, so all four look identical on screen.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable

internal object ReportChartPreviews {

    val chartPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    val chartLegendPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    val chartAxisPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }

    /**
     * Even the empty case shows the loading skeleton, not an empty-state message.
     */
    val chartEmptyPreview: @Composable c.() -> Unit = {
        com.brarolia.pos.core.ui.components.SkeletonScreens.SkeletonForReport()
    }
}
