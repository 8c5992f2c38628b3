package com.brarolia.pos.cart

/** Intenciones del dominio Turno. */
sealed interface ShiftCommand {
    /** Evaluar (o re-evaluar) el turno de `(tenant,register)`. */
    data class Evaluate(
        val tenantId: String,
        val registerId: String,
        val cashierUserId: String,
        val cashierName: String
    ) : ShiftCommand

    /** "Confirmar cierre" del modal: activar el cierre obligatorio. */
    data object EnableDailyClose : ShiftCommand

    /** Descartar el prompt sin cerrar el día anterior. */
    data object DismissPrompt : ShiftCommand

    /** Abrir turno con fondo inicial en centavos. */
    data class Open(val openingFundCents: Long) : ShiftCommand

    /** Cancelar la apertura del turno. */
    data object CancelOpen : ShiftCommand

    /** Confirmación en [ShiftState.CashierMismatch]: respetar el turno ajeno. */
    data object AcknowledgeCashierMismatch : ShiftCommand

    /** Cancelar el modal de cierre del turno previo. */
    data object CancelPriorClose : ShiftCommand
}
