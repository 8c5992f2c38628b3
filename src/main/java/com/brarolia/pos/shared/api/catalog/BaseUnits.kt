package com.brarolia.pos.shared.api.catalog

/** Base units of measure; built-in names are upper case, custom units are stored the same way. */
object BaseUnits {
    val BUILTINS: List<String> = listOf("PIEZA", "PAQUETE", "KILO", "PACA", "LITRO")

    /** [name] trimmed, inner spaces collapsed, upper-cased; null when blank. */
    fun normalize(name: String): String? =
        name.trim().replace(Regex("\\s+"), " ").uppercase().takeIf { it.isNotEmpty() }

    fun isBuiltin(name: String): Boolean = name.uppercase() in BUILTINS
}
