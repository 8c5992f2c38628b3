package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod { CASH, CARD, TRANSFER }

fun PaymentMethod.displayName(): String = when (this) {
    PaymentMethod.CASH -> "Efectivo"
    PaymentMethod.CARD -> "Tarjeta"
    PaymentMethod.TRANSFER -> "Transferencia"
}

/** Label of a stored method code; any other text (an already labelled method) is returned as is. */
fun paymentMethodLabel(method: String): String =
    PaymentMethod.entries.firstOrNull { it.name == method }?.displayName() ?: method
