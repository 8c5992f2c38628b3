package com.brarolia.pos.core.text

/** Formatea "N cosa(s)" con pluralización automática. Une numérica + etiqueta. */
fun pluralize(count: Int, singular: String, plural: String = singular + "s"): String {
    // Zero and negative counts take the plural; the default plural only appends "s".
    val word = if (count == 1) singular else plural
    return "$count $word"
}
