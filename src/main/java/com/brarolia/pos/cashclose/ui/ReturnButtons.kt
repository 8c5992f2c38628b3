/*
 * Supplies two lambda slots, a Primary-tinted back arrow and a single skeleton placeholder, each
 * built once with the object and reused on every read.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.SkeletonList as SkeletonRows
import com.brarolia.pos.core.theme.EnaroPalette as PosColors

internal object ReturnButtons {

    /**
     * Lambda for the back arrow icon.
     */
    val backButtonLambda: @Composable () -> Unit = { backButtonContent() }

    /**
     * Lambda for a lazy list item showing a single skeleton row.
     */
    val backIconLambda: @Composable LazyItemScope.() -> Unit = { backIconContent() }

    @Composable
    private fun backButtonContent() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = PosColors.Primary)
    }

    @Composable
    private fun backIconContent() {
        // The LazyItemScope receiver lets this lambda be passed directly as a lazy list item,
        // which then shows one skeleton row.
        SkeletonRows(rows = 1)
    }
}
