package com.brarolia.pos.category

/** Requisito verificable del formulario de producto: avisa qué falta antes de guardar. */
data class ProductFormRequirement(
    val label: String,
    val note: String,
    val met: Boolean,
)
