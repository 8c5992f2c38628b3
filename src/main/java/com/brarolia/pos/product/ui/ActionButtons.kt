package com.brarolia.pos.product.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * Micro-composables for the content of action buttons (close, delete, add unit).
 * Each composable has exactly one responsibility.
 */
object ActionButtons {

    val closeButton: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Cerrar", tint = PosPalette.Steel)
    }

    /**
     * This uses the same Close icon as closeButton. Only the content description and the default
     * tint set them apart.
     */
    val deleteButton: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Eliminar")
    }

    val addUnitButton: @Composable () -> Unit = {
        Text("+ Agregar unidad…")
    }
}
