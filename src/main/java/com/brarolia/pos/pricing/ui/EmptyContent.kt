/*
 * Provides a ColumnScope composable lambda that emits nothing, for column slots that must stay
 * empty.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object EmptyContent {
    val emptyContent: @Composable ColumnScope.() -> Unit = { EmptyBody() }

    @Composable
    private fun ColumnScope.EmptyBody() {
        // Intentionally renders nothing.
    }
}
