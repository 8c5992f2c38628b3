package com.brarolia.pos.product.ui

/** Una opción curada del selector: clave estable + etiqueta para humanos. */
data class CategoryIconOption(
    val key: String,
    val label: String,
    val icon: androidx.compose.e.h.e.d,
)
