package com.brarolia.pos.shared.api.entitlements

enum class Plan {
    GRATUITO,
    SOLO,
    NEGOCIO,
    ;

    companion object {
        /** The plan named by a stored or signed value; a missing or unknown name is [GRATUITO]. */
        fun fromStored(value: String?): Plan =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: GRATUITO
    }
}
