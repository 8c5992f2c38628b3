/*
 * Supplies three fixed icon lambdas for a search bar: back, clear and close. Each public value
 * wraps one private composable so it can be passed as slot content.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

internal object SearchBarActions {
    val backButtonContent: @Composable () -> Unit = { BackButton() }

    val clearSearchContent: @Composable () -> Unit = { ClearSearchButton() }

    val closeSearchContent: @Composable () -> Unit = { CloseSearchButton() }

    @Composable
    private fun BackButton() {
        // Carbon tint sets back apart from the two Steel-tinted icons.
        Icon(
            Icons.Filled.ArrowBack,
            "Volver",
            tint = AppPalette.Carbon
        )
    }

    @Composable
    private fun ClearSearchButton() {
        // A null content description hides this icon from accessibility services, unlike the other
        // two icons.
        Icon(Icons.Filled.Clear, null, tint = AppPalette.Steel)
    }

    @Composable
    private fun CloseSearchButton() {
        Icon(
            Icons.Filled.Close,
            "Limpiar búsqueda",
            tint = AppPalette.Steel
        )
    }
}
