package com.brarolia.pos.cart

import com.brarolia.pos.shared.api.dto.CajaShiftDto

/**
 * Estado derivado del turno (caja). Dirige el gate del POS y el prompt del banner.
 * La UI sólo renderiza y despacha [ShiftCommand].
 */
sealed interface ShiftState {
    /** Aún consultando al backend. */
    data object Loading : ShiftState

    /** Turno abierto del cajero actual → POS utilizable sin fricción. */
    data class Ready(val shift: CajaShiftDto) : ShiftState

    /** Hay un turno previo pendiente de cierre → modal de confirmación de cierre. */
    data class NeedsPriorClose(val shift: CajaShiftDto) : ShiftState

    /** No hay turno de este cajero → sheet de apertura. */
    data object NeedsOpen : ShiftState

    /** Sheet de apertura con la opción de activar el cierre obligatorio. */
    data object Recommend : ShiftState

    /** Cierre obligatorio desactivado → POS utilizable, sin gate ni banner. */
    data object Off : ShiftState

    /**
     * Sin turno para este cajero mientras otro cajero sí tiene uno abierto.
     * El turno de [shift] queda intacto.
     */
    data class CashierMismatch(val shift: CajaShiftDto) : ShiftState
}
