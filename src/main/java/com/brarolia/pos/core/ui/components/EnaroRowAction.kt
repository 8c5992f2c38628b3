package com.brarolia.pos.core.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.brarolia.pos.core.theme.EnaroPalette

/**
 * Una acción de ícono dentro del renglón. Con [enabled] en false el ícono se
 * muestra con [tint] al 40 % de opacidad.
 */
data class EnaroRowAction(
    val icon: ImageVector,
    val contentDescription: String,
    val onClick: () -> Unit,
    val tint: Color = EnaroPalette.steel,
    val enabled: Boolean = true,
)
