/*
 * Builds a quick-sale picker: one composable holds the board's product list, per-product piece
 * counts, sell or arrange mode, a picked swap tile and pin-search state in remembered Compose
 * state, and loads the list from QuickSaleRepository. Each recomposition packs these values and
 * their event lambdas into a QuickSaleBoardState, which is the only input the layout composables
 * receive. Compact windows show it in a sheet and others in a dialog card, and both draw the grid
 * through QuickSaleBoard. Repository writes run on the remembered coroutine scope, and most are
 * followed by a reload; selections leave through onConfirm, which is followed by onDismiss in the
 * add-to-cart and by-weight paths.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.ui.components.StatusChip as PosBadge
import com.brarolia.pos.core.ui.components.StatusTone as PosBadgeTone
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.Dialog as PosSheetScaffold
import com.brarolia.pos.core.format.MoneyFormatter.formatTwoDecimals as formatAmount
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowLayout
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTextStyles
import com.brarolia.pos.sync.QuickSaleProduct
import com.brarolia.pos.sync.QuickSaleRepository
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Quick-sale board: pieces are counted per product tile and handed over on confirm.
 * Shown as a sheet on compact layouts and as a dialog otherwise.
 */
@Composable
fun QuickSaleScreen(
    storeId: String,
    registerId: String,
    onConfirm: (List<QuickSaleSelection>) -> Unit,
    onDismiss: () -> Unit,
    repository: QuickSaleRepository = koinInject(),
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending repository write or reload can be cut short by a dismiss.
    val scope = rememberCoroutineScope()
    var products by remember { mutableStateOf(emptyList<QuickSaleProduct>()) }
    // Keyed by productId and kept to positive values: a tap adds one, a decrement at 1 removes the
    // key, and a reload drops keys whose products are gone.
    var counts by remember { mutableStateOf(emptyMap<String, Int>()) }
    var mode by remember { mutableStateOf(QuickSaleMode.Sell) }
    // Holds the productId of the first tile tapped in arrange mode; null means no tile is picked
    // yet.
    var swapSourceId by remember { mutableStateOf<String?>(null) }
    var pinPanelOpen by remember { mutableStateOf(false) }
    var pinQuery by remember { mutableStateOf("") }
    var pinResults by remember { mutableStateOf(emptyList<QuickSaleProduct>()) }
    // Starts true and is set false only once, after the first reload; later reloads never show the
    // spinner.
    var loading by remember { mutableStateOf(true) }

    // Reloads the board and drops counts of products that are no longer on it.
    val reload: suspend () -> Unit = remember(repository, storeId, registerId) {
        suspend {
            // A failing load becomes null and leaves products and counts untouched, so on a first
            // failure the board stays empty and shows the empty placeholder. On success, counts
            // {A:2, B:1} with a loaded list [A, C] become {A:2}.
            val loaded = runCatching { repository.buildProductList(storeId, registerId) }.getOrNull()
            if (loaded != null) {
                products = loaded
                val ids = loaded.mapTo(HashSet()) { it.productId }
                counts = counts.filterKeys { it in ids }
            }
        }
    }

    // Restarts when the store or register changes, reloading the board for the new pair.
    LaunchedEffect(storeId, registerId) {
        reload()
        loading = false
    }

    // Catalog search for pinning, excluding products already on the board.
    LaunchedEffect(pinPanelOpen, pinQuery, products) {
        // Closing the panel clears old results. While it is open, every query or board change
        // restarts this effect, which cancels the search still running for the previous value.
        if (!pinPanelOpen) {
            pinResults = emptyList()
            return@LaunchedEffect
        }
        // Products already on the board are passed as the exclusion set; a failing search shows no
        // results instead of an error.
        pinResults = runCatching {
            repository.searchProducts(pinQuery, products.mapTo(HashSet()) { it.productId })
        }.getOrDefault(emptyList())
    }

    // Follows board order, not tap order, and skips products with no positive count, so counts for
    // products missing from the board are never sent.
    val selection = remember(products, counts) {
        products.mapNotNull { product ->
            counts[product.productId]?.takeIf { it > 0 }?.let { QuickSaleSelection(product, it) }
        }
    }

    // Rebuilt on every recomposition. Totals treat a missing basePrice as 0: A at 12.5 × 2 plus B
    // without a price × 3 gives 5 pieces and 25.0.
    val state = QuickSaleBoardState(
        products = products,
        counts = counts,
        mode = mode,
        swapSourceId = swapSourceId,
        isLoading = loading,
        isPinPanelOpen = pinPanelOpen,
        pinQuery = pinQuery,
        pinResults = pinResults,
        totalPieces = selection.sumOf { it.quantity },
        totalAmount = selection.sumOf { (it.product.basePrice ?: 0.0) * it.quantity },
        onTap = { product ->
            if (mode == QuickSaleMode.Arrange) {
                // First tap picks the tile, second tap swaps it with the picked one.
                val sourceId = swapSourceId
                // First tap in arrange mode only marks the tile; nothing moves until a second,
                // different tile is tapped.
                if (sourceId == null) {
                    swapSourceId = product.productId
                } else if (sourceId != product.productId) {
                    // The two positions are exchanged, not shifted: with [A, B, C], source A and a
                    // tap on C, the result is [C, B, A].
                    val current = products
                    val from = current.indexOfFirst { it.productId == sourceId }
                    val to = current.indexOfFirst { it.productId == product.productId }
                    // If either id is no longer on the board, for example after a reload removed
                    // it, the list is kept as is, but it is still saved and the pick is cleared.
                    val reordered = if (from >= 0 && to >= 0 && from != to) {
                        current.toMutableList().also {
                            val moved = it[from]
                            it[from] = it[to]
                            it[to] = moved
                        }
                    } else {
                        current
                    }
                    products = reordered
                    swapSourceId = null
                    // Saves the full id order. A failed save is ignored and no reload follows, so
                    // the local order stays on screen either way.
                    scope.launch { runCatching { repository.replaceSlots(reordered.map { it.productId }) } }
                } else {
                    // Tapping the picked tile again cancels the pick.
                    swapSourceId = null
                }
            } else if (product.sellsByWeight) {
                // Weighed products are not counted on the board: the current selection plus this
                // product at quantity 1 goes out at once, and the screen closes.
                onConfirm(selection + QuickSaleSelection(product, 1))
                onDismiss()
            } else {
                // Missing key counts as 0, so the first tap stores 1.
                val current = counts[product.productId] ?: 0
                counts = counts + (product.productId to current + 1)
            }
        },
        onDecrement = { product ->
            val current = counts[product.productId] ?: 0
            counts = if (current <= 1) counts - product.productId
                else counts + (product.productId to current - 1)
        },
        onTogglePin = { product ->
            scope.launch {
                // The reload runs even if the toggle failed, so the board shows whatever the
                // repository now holds.
                runCatching { repository.togglePin(product.productId) }
                reload()
            }
        },
        onPinQueryChange = { query -> pinQuery = query },
        onPinFromSearch = { product ->
            scope.launch {
                // The panel closes and the query clears only after the reload completes; a failed
                // pin still closes the panel.
                runCatching { repository.pinProduct(product.productId) }
                reload()
                pinPanelOpen = false
                pinQuery = ""
            }
        },
        onOpenPinPanel = { pinPanelOpen = true },
        onClosePinPanel = {
            pinPanelOpen = false
            pinQuery = ""
        },
        onToggleArrange = {
            mode = if (mode == QuickSaleMode.Arrange) QuickSaleMode.Sell else QuickSaleMode.Arrange
            swapSourceId = null
            pinPanelOpen = false
        },
        onResetOrder = {
            scope.launch {
                // The pick is cleared before reloading, because the reloaded order may no longer
                // contain the picked tile where it was.
                runCatching { repository.clearSlots() }
                swapSourceId = null
                reload()
            }
        },
        onClear = { counts = emptyMap() },
        onAddToCart = {
            if (selection.isNotEmpty()) onConfirm(selection)
            onDismiss()
        },
        onDismiss = onDismiss,
    )

    // Narrow compact windows under 400 dp get 2 columns: 360 dp gives 2, and 420 dp gives 3.
    val layout = LocalWindowLayout.current
    if (layout.isCompact) {
        QuickSaleSheet(state, columns = if (layout.widthDp < 400) 2 else 3)
    } else {
        // With the platform default width turned off, the card's 0.78 width fraction decides how
        // wide the dialog is.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            QuickSaleDialogContent(state)
        }
    }
}

/** Wide layout: header with actions, optional pin panel, board and footer. */
@Composable
private fun QuickSaleDialogContent(state: QuickSaleBoardState) {
    // The card takes 78% of the width the dialog window allows.
    PosCard(modifier = Modifier.fillMaxWidth(0.78f)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight gives the title block the leftover width, so the action buttons stay at
                // the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ventas r\u00e1pidas", color = PosColors.textPrimary, style = PosTextStyles.title)
                    Text(state.subtitle, color = PosColors.textSecondary, style = PosTextStyles.caption)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PosButton(
                        "+ Fijar producto",
                        state.onOpenPinPanel,
                        style = PosButtonVariant.Secondary,
                    )
                    // Same callback in both modes; only the label follows the mode.
                    PosButton(
                        if (state.isArranging) "Listo, dejar de acomodar" else "Acomodar mosaicos",
                        state.onToggleArrange,
                        style = PosButtonVariant.Secondary,
                    )
                    PosBadge(state.modeLabel, PosBadgeTone.Info)
                }
            }
            // The pin panel sits between the header and the board and pushes the board down while
            // open.
            if (state.isPinPanelOpen) {
                BoardScreenKtSearchPanel(
                    state.pinQuery,
                    state.onPinQueryChange,
                    state.pinResults,
                    state.onPinFromSearch,
                    state.onClosePinPanel,
                )
            }
            // Wide layout uses a fixed 5 columns and 120 dp tiles; the grid stops growing at 530
            // dp and scrolls after that.
            QuickSaleBoard(state, columns = 5, tileHeight = 120.dp, maxHeight = 530.dp)
            HorizontalDivider(color = PosColors.border)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight lets the hint wrap in the remaining width instead of pushing the buttons
                // off the row.
                Text(
                    if (state.isArranging) "El acomodo se guarda en esta caja. La estrella marca los productos fijados a mano."
                    else "Las piezas se suman aqu\u00ed y entran al carrito al confirmar.",
                    modifier = Modifier.weight(1f),
                    color = PosColors.textSecondary,
                    style = PosTextStyles.caption,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // While arranging, the clear and add-to-cart buttons are replaced, so a
                    // selection cannot be sent until arranging ends.
                    if (state.isArranging) {
                        PosButton("Restablecer orden", state.onResetOrder, style = PosButtonVariant.Secondary)
                        PosButton("Listo", state.onToggleArrange, style = PosButtonVariant.Primary)
                    } else {
                        // Both sale buttons are disabled at zero pieces; onAddToCart still checks
                        // for an empty selection itself.
                        PosButton(
                            "Limpiar",
                            state.onClear,
                            style = PosButtonVariant.Secondary,
                            enabled = state.totalPieces > 0,
                        )
                        PosButton(
                            "Agregar al carrito",
                            state.onAddToCart,
                            style = PosButtonVariant.Primary,
                            enabled = state.totalPieces > 0,
                        )
                    }
                }
            }
        }
    }
}

/** Compact layout: sheet with the board and a totals footer. */
@Composable
private fun QuickSaleSheet(state: QuickSaleBoardState, columns: Int) {
    // Only the 2-column layout counts as narrow, and it only shortens the add button's label.
    val isNarrow = columns <= 2
    PosSheetScaffold(
        onDismiss = state.onDismiss,
        title = "Ventas r\u00e1pidas",
        actions = {
            PosBadge("${state.totalPieces} pz", PosBadgeTone.Info)
        },
        footer = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${state.totalPieces} piezas",
                        color = PosColors.textSecondary,
                        maxLines = 1,
                        style = PosTextStyles.caption,
                    )
                    // The amount text is a dollar sign followed by the two-decimal formatted
                    // total.
                    Text(
                        "\$" + formatAmount(state.totalAmount),
                        color = PosColors.textPrimary,
                        style = PosTextStyles.amount,
                    )
                }
                PosButton(
                    "Limpiar",
                    state.onClear,
                    style = PosButtonVariant.Secondary,
                    enabled = state.totalPieces > 0,
                )
                PosButton(
                    if (isNarrow) "Agregar" else "Agregar al carrito",
                    state.onAddToCart,
                    style = PosButtonVariant.Primary,
                    enabled = state.totalPieces > 0,
                )
            }
        },
    ) {
        Text(
            state.subtitle,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = PosColors.textSecondary,
            style = PosTextStyles.caption,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Equal weights split the row in half between the two mode buttons.
            PosButton(
                if (state.isArranging) "Listo" else "Acomodar",
                state.onToggleArrange,
                modifier = Modifier.weight(1f),
                style = PosButtonVariant.Secondary,
            )
            // In arrange mode the second button changes both its label and its action, from
            // opening the pin panel to resetting the order.
            PosButton(
                if (state.isArranging) "Restablecer orden" else "+ Fijar producto",
                if (state.isArranging) state.onResetOrder else state.onOpenPinPanel,
                modifier = Modifier.weight(1f),
                style = PosButtonVariant.Secondary,
            )
        }
        if (state.isPinPanelOpen) {
            BoardScreenKtSearchPanel(
                state.pinQuery,
                state.onPinQueryChange,
                state.pinResults,
                state.onPinFromSearch,
                state.onClosePinPanel,
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 10.dp),
            )
        }
        // No height cap here: the weight fills the space the sheet leaves, and the grid scrolls
        // inside it.
        QuickSaleBoard(
            state,
            columns = columns,
            tileHeight = 148.dp,
            maxHeight = null,
            modifier = Modifier.weight(1f).padding(horizontal = 20.dp),
        )
    }
}

/** Tile grid, or a loading / empty placeholder. [maxHeight] caps the grid height when set. */
@Composable
private fun QuickSaleBoard(
    state: QuickSaleBoardState,
    columns: Int,
    tileHeight: Dp,
    maxHeight: Dp?,
    modifier: Modifier = Modifier,
) {
    // Loading takes priority, so an empty list during the first load shows the spinner rather than
    // the empty message.
    if (state.isLoading) {
        Box(
            modifier = modifier.fillMaxWidth().height(160.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    } else if (state.products.isEmpty()) {
        // Shown only after loading with an empty board; it offers the pin panel as a way to fill
        // the board.
        Column(
            modifier = modifier.fillMaxWidth().height(160.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "A\u00fan no hay productos en el tablero.",
                color = PosColors.textPrimary,
                textAlign = TextAlign.Center,
                style = PosTextStyles.subtitle,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Realiza ventas para que suban los m\u00e1s vendidos, o fija los que m\u00e1s ocupas.",
                modifier = Modifier.padding(horizontal = 24.dp),
                color = PosColors.textSecondary,
                textAlign = TextAlign.Center,
                style = PosTextStyles.caption,
            )
            Spacer(Modifier.height(12.dp))
            PosButton("+ Fijar producto", state.onOpenPinPanel, style = PosButtonVariant.Secondary)
        }
    } else {
        // heightIn is applied before verticalScroll, so the cap limits the scrolling viewport and
        // not the content inside it.
        val gridModifier = modifier.fillMaxWidth()
        BoardGrid(
            state.products,
            state.counts,
            state.mode,
            state.swapSourceId,
            columns,
            tileHeight,
            state.onTap,
            state.onDecrement,
            state.onTogglePin,
            (if (maxHeight != null) gridModifier.heightIn(max = maxHeight) else gridModifier)
                .verticalScroll(rememberScrollState()),
        )
    }
}
