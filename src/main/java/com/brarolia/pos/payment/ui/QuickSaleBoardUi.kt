package com.brarolia.pos.payment.ui

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.sync.QuickSaleProduct

/** Estado que el tablero de venta rápida necesita pintar. */
data class QuickSaleBoardState(
    /** Los productos del tablero. */
    val products: List<QuickSaleProduct>,
    /** Piezas por id de producto. */
    val counts: Map<String, Int> = emptyMap(),
    /** Si el tablero se usa para vender o para ordenarlo. */
    val mode: QuickSaleMode = QuickSaleMode.Sell,
    /** En [QuickSaleMode.Arrange], el producto ya elegido para cambiar de lugar. */
    val swapSourceId: String? = null,
    /** Si el tablero está cargando. */
    val isLoading: Boolean = false,
    /** Si el panel para fijar un producto está abierto. */
    val isPinPanelOpen: Boolean = false,
    /** El texto de búsqueda del panel para fijar. */
    val pinQuery: String = "",
    /** Las coincidencias de aquella búsqueda. */
    val pinResults: List<QuickSaleProduct> = emptyList(),
    /** Total de piezas. */
    val totalPieces: Int = 0,
    val totalAmount: Double = 0.0,
    /** Agrega un producto; en [QuickSaleMode.Arrange] lo elige para cambiar de lugar. */
    val onTap: (QuickSaleProduct) -> Unit = {},
    /** Quita una pieza. */
    val onDecrement: (QuickSaleProduct) -> Unit = {},
    /** Fija o suelta un producto. */
    val onTogglePin: (QuickSaleProduct) -> Unit = {},
    /** Cambia el texto de búsqueda del panel para fijar. */
    val onPinQueryChange: (String) -> Unit = {},
    /** Fija un producto de esa búsqueda. */
    val onPinFromSearch: (QuickSaleProduct) -> Unit = {},
    /** Abre el panel para fijar. */
    val onOpenPinPanel: () -> Unit = {},
    /** Cierra el panel para fijar. */
    val onClosePinPanel: () -> Unit = {},
    /** Cambia entre vender y ordenar. */
    val onToggleArrange: () -> Unit = {},
    /** Restablece el orden del tablero. */
    val onResetOrder: () -> Unit = {},
    /** Vacía la selección. */
    val onClear: () -> Unit = {},
    /** Agrega todo lo seleccionado. */
    val onAddToCart: () -> Unit = {},
    val onDismiss: () -> Unit = {},
) {
    // Only Arrange counts as arranging; any other mode gets the selling instruction, and onTap is
    // expected to add pieces.
    val isArranging: Boolean get() = mode == QuickSaleMode.Arrange

    /** La instrucción que corresponde al modo actual. */
    val subtitle: String
        get() = if (isArranging) {
            "Toca un mosaico y luego otro: cambian de lugar."
        } else {
            "Toca un producto para agregarlo. Toca otra vez para sumar otra pieza."
        }

    // Builds the line from the stored totals, not from quantities, so the caller keeps totalPieces
    // and totalAmount in step with the selection. The first "$" in "$${" is a literal dollar sign
    // before the template, so 3 pieces read "3 piezas · $" followed by the formatted total.
    val modeLabel: String
        get() = "$totalPieces piezas · $${MoneyFormatter.formatTwoDecimals(totalAmount)}"
}

/** Tapping a tile sells it (adds a piece) or, while arranging, picks it to swap places. */
enum class QuickSaleMode { Sell, Arrange }
