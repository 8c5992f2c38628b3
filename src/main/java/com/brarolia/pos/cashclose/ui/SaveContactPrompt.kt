package com.brarolia.pos.cashclose.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

/** Contacto a guardar para el cliente; [isEmail] indica si el valor es un correo. */
internal data class SaveContactPrompt(
    val isEmail: Boolean,
    val value: String,
    val customer: CustomerDto,
)
