package com.brarolia.pos.category

/** Status filter of the product list. */
enum class ProductStatus {
    ACTIVE, INACTIVE, ALL;

    /** The isActive value the repository filters on; null lists every product. */
    fun isActiveFilter(): Boolean? = when (this) {
        ACTIVE -> true
        INACTIVE -> false
        ALL -> null
    }
}
