package com.brarolia.pos.purchase.data

/**
 * Error de dominio/datos de compras.
 */
class PurchaseDataException(message: String) : Exception(message)
