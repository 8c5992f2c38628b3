package com.brarolia.pos.catalog.cache

/** Thrown when the free-plan product limit is reached. */
class ProductLimitException(private val productCount: Int) : Exception("Llevas $productCount productos, el máximo del plan gratuito.")
