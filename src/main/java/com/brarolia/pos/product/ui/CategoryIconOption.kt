package com.brarolia.pos.product.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Una opción curada del selector: clave estable + etiqueta para humanos. */
data class CategoryIconOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
)
