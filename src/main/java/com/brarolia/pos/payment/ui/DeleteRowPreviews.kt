/*
 * Provides a small red delete icon as a composable lambda that can fill any @Composable () -> Unit
 * slot.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * The content description gives screen readers a label, since the icon shows no text.
 */
internal val deleteRowIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = "Eliminar renglon",
        modifier = Modifier.size(16.dp),
        tint = PosPalette.Danger,
    )
}
