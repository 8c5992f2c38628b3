package com.brarolia.pos.cart

/**
 * Resultado del gate de turno.
 *
 *  - [ExitPos] — el host debe salir del flujo del POS.
 *  - [ShiftOpened] — el turno quedó listo.
 */
sealed interface PosOutcome {
    /**
     * Carries no data; hosts can match it with when or ==.
     */
    data object ExitPos : PosOutcome
    data object ShiftOpened : PosOutcome
}
