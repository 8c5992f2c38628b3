/*
 * Provides one stored composable lambda that draws the Edit icon at a fixed 18 dp. It has no
 * content description, so accessibility services treat it as decorative.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambda showing a small 18 dp icon.
 */
internal object IconComposables {

    /**
     * Gives the same output as CustomerScreenComposables.closeIconLambda.
     */
    val iconLambda: @Composable () -> Unit = { CloseIcon() }

    @Composable
    private fun CloseIcon() = Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
