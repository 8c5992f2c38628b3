package com.brarolia.pos.shared.api.dto

/** Refund method codes stored with a sale return, with their labels. */
object RefundMethod {
    val ALL: List<Pair<String, String>> = listOf(
        "CASH" to "Efectivo",
        "CARD" to "Tarjeta",
        "TRANSFER" to "Transferencia",
        "NONE" to "Ninguno",
    )
}
