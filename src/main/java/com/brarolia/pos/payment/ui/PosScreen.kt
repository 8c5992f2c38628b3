/*
 * Builds the point-of-sale screen from several injected view models. The screen sends user actions
 * as SaleIntent, ShiftCommand and checkout calls, and reads state back through collectAsState.
 * One-shot effects arrive in long-lived LaunchedEffect collectors and become snackbars, dialog
 * flags or the exit and post-sale callbacks. Dialogs are composed after the main layout, with the
 * cash-shift gate last. Local flags open the checkout, quick sale, customer and sales-list
 * dialogs, while the weight, clear, close-sale, error and price-fix dialogs follow fields of the
 * cart state.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.cart.CartViewModel
import com.brarolia.pos.cart.CashShiftViewModel
import com.brarolia.pos.cart.CheckoutViewModel
import com.brarolia.pos.cart.PosOutcome
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SaleEffect
import com.brarolia.pos.cart.SaleIntent
import com.brarolia.pos.cart.SearchIntent
import com.brarolia.pos.cart.ShiftCommand
import com.brarolia.pos.cart.ShiftState
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.shortcuts.KeyboardShortcut
import com.brarolia.pos.core.shortcuts.registerShortcuts
import com.brarolia.pos.core.shortcuts.showFunctionKeys
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.customer.ui.selectCustomer
import com.brarolia.pos.entitlements.ui.PreferencesController
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel.PreviewAction
import com.brarolia.pos.pricing.editor.PriceEditorContent
import com.brarolia.pos.shared.api.dto.CustomerDto
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.sync.ProductSearchRepository
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * The point of sale (AppRoute.Pos): open sales, product search, cart lines and totals, with the
 * dialogs for weight, quick sale, customer, price fix, payment and the cash shift. [onCloseShift]
 * leads to the cash close of an unclosed day; [onExit] leaves the POS; [onSaleConfirmed] gets each
 * completed sale (id, folio) for the post-sale step; [searchViewModel] is the search that the
 * post-sale step hands the focus back to.
 */
@Composable
fun PosScreen(
    onCloseShift: () -> Unit,
    onExit: () -> Unit,
    onSaleConfirmed: (String, String) -> Unit = { _, _ -> },
    searchViewModel: PosSearchViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
    deviceCode: DeviceCode = koinInject(),
) {
    // Until the login state is Authenticated, the safe cast yields null and nothing is composed; a
    // later emission recomposes and shows the POS.
    val auth = loginViewModel.stateFlow.collectAsState().value as? AuthState.Authenticated ?: return
    // The device code is used as the register id for starting sales, evaluating the shift and
    // building the checkout view model.
    PosContent(auth, deviceCode.code, onCloseShift, onExit, onSaleConfirmed, searchViewModel = searchViewModel)
}

/**
 * The checkout view model is resolved with the tenant, user and register as parameters; the other
 * dependencies are injected without arguments.
 */
@Composable
private fun PosContent(
    auth: AuthState.Authenticated,
    registerId: String,
    onCloseShift: () -> Unit,
    onExit: () -> Unit,
    onSaleConfirmed: (String, String) -> Unit,
    cartViewModel: CartViewModel = koinInject(),
    searchViewModel: PosSearchViewModel = koinInject(),
    shiftViewModel: CashShiftViewModel = koinInject(),
    products: ProductSearchRepository = koinInject(),
    checkout: CheckoutViewModel = koinInject { parametersOf(auth.tenantId, auth.user.id, registerId) },
    printViewModel: PrintPreviewViewModel = koinInject(),
    preferences: PreferencesController = koinInject(),
) {
    val state by cartViewModel.state.collectAsState()
    val shift by shiftViewModel.state.collectAsState()
    // remember keeps the snackbar host and the four dialog flags across recompositions, but not
    // across leaving the composition, so the dialogs reset to closed.
    val snackbar = remember { SnackbarHostState() }
    var showCheckout by remember { mutableStateOf(false) }
    var showQuickSale by remember { mutableStateOf(false) }
    var showCustomers by remember { mutableStateOf(false) }
    var showSales by remember { mutableStateOf(false) }
    // Customers picked in this screen, by id, to show their names.
    val customers = remember { mutableStateMapOf<String, CustomerDto>() }
    // Despite its name this holds the whole preferences state; only its shortcutHelpEnabled flag
    // is read, to show the function-key bar.
    val shortcutHelp by preferences.state.collectAsState()
    // Compact width sets the search layout and the isActive flag of the sales strip, and hides the
    // function-key bar.
    val compact = LocalWindowSizeClass.current.isCompact
    // This is null when no open sale matches activeCartId, and the side panel then shows no
    // customer.
    val activeSale = state.openSales.firstOrNull { it.cartId == state.activeCartId }

    // This is keyed on tenant and user, so it runs on first composition and again if either
    // changes, starting the sale session before the shift is evaluated.
    LaunchedEffect(auth.tenantId, auth.user.id) {
        cartViewModel.handleIntent(SaleIntent.Start(auth.user.id, auth.tenantId, registerId))
        shiftViewModel.dispatch(ShiftCommand.Evaluate(auth.tenantId, registerId, auth.user.id, auth.user.name))
    }
    // This is keyed on Unit, so one collector lives for the whole composition; reading the
    // delegated state inside it gets the current value, not the value from when it was launched.
    LaunchedEffect(Unit) {
        cartViewModel.events.collect { effect ->
            when (effect) {
                // Checkout opens only when a cart exists; the customer comes from the open sale
                // with the same cart id, or null when none matches.
                SaleEffect.OpenCheckout -> state.cart?.let { cart ->
                    checkout.open(cart, state.openSales.firstOrNull { it.cartId == cart.cartId }?.customerId)
                    showCheckout = true
                }
                // showSnackbar suspends until the message is dismissed or times out, so later
                // effects wait in this collector meanwhile.
                SaleEffect.SaleLimitReached -> snackbar.showSnackbar("Puedes tener hasta 4 ventas abiertas. Cobra o cierra una para abrir otra.")
                SaleEffect.FocusSearchBar -> searchViewModel.dispatch(SearchIntent.RequestFocus)
                SaleEffect.CartCleared -> snackbar.showSnackbar("Carrito limpiado")
                is SaleEffect.ShowError -> snackbar.showSnackbar(effect.message)
            }
        }
    }
    // Like the cart collector, this runs once per composition and handles the results of the
    // checkout dialog.
    LaunchedEffect(Unit) {
        checkout.effects.collect { effect ->
            when (effect) {
                is CheckoutViewModel.SaleEffect.SaleConfirmed -> {
                    // The order matters: the dialog closes and a fresh sale starts before the
                    // post-sale callback runs, and the snackbar comes last so its suspension
                    // delays nothing.
                    showCheckout = false
                    cartViewModel.handleIntent(SaleIntent.Start(auth.user.id, auth.tenantId, registerId))
                    onSaleConfirmed(effect.saleId, effect.folio)
                    snackbar.showSnackbar("Venta ${effect.folio} registrada")
                }
                is CheckoutViewModel.SaleEffect.SaleVoided -> snackbar.showSnackbar("Venta ${effect.folio} anulada")
                is CheckoutViewModel.SaleEffect.ShowError -> snackbar.showSnackbar(effect.message)
            }
        }
    }
    // Only PosOutcome.ExitPos is acted on; any other outcome from the shift view model is ignored
    // here.
    LaunchedEffect(Unit) {
        shiftViewModel.events.collect { if (it == PosOutcome.ExitPos) onExit() }
    }

    // A product sold by weight goes in with no quantity, which opens the weight dialog.
    val addProduct: (String, String, String, String, Boolean, Double) -> Unit = { id, name, sku, unit, byWeight, quantity ->
        cartViewModel.handleIntent(SaleIntent.AddToCart(id, name, sku, unit, byWeight, quantity = if (byWeight) 0.0 else quantity))
    }
    // The returned modifier is attached to the root Box; F3 does nothing unless the print state
    // has a printErrorSaleId to reprint.
    val shortcuts = registerShortcuts(
        arrayOf(
            KeyboardShortcut(Key.F1) { searchViewModel.dispatch(SearchIntent.RequestFocus) },
            KeyboardShortcut(Key.F2) { cartViewModel.handleIntent(SaleIntent.RequestCheckout) },
            // F3 reprints the last sale that the print step rendered, which outlives this screen.
            KeyboardShortcut(Key.F3) { printViewModel.stateFlow.value.printErrorSaleId?.let { printViewModel.handleAction(PreviewAction.Reprint(it)) } },
            KeyboardShortcut(Key.F4) { onCloseShift() },
            KeyboardShortcut(Key.F5) { showQuickSale = true },
            KeyboardShortcut(Key.F8) { cartViewModel.handleIntent(SaleIntent.NewSale) },
        ),
    )

    // The shortcut modifier sits on the outermost Box, and the SnackbarHost overlays the content
    // at the bottom centre.
    Box(Modifier.fillMaxSize().then(shortcuts)) {
        Column(Modifier.fillMaxSize()) {
            // The open-sales strip appears only when parallel sales are enabled; its open-sales
            // action shows the sales dialog.
            if (state.parallelSalesEnabled) {
                SalesListScreen(
                    openSales = state.openSales,
                    selectedCartId = state.activeCartId,
                    onSaleSelected = { cartViewModel.handleIntent(SaleIntent.SelectSale(it)) },
                    onNewSale = { cartViewModel.handleIntent(SaleIntent.NewSale) },
                    onCloseSale = { cartViewModel.handleIntent(SaleIntent.RequestCloseSale(it)) },
                    isActive = compact,
                    onOpenSales = { showSales = true },
                )
            }
            // weight(1f) gives this row the height left between the sales strip and the
            // function-key bar.
            Row(Modifier.weight(1f).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both selecting and opening detail add one unit, and the repository decides
                    // whether the product sells by weight, in which case addProduct sends 0.0.
                    val onProduct: (com.brarolia.pos.shared.api.dto.ProductSearchResultDto) -> Unit = {
                        addProduct(it.id, it.name, it.sku, it.baseUnit, products.sellsByWeight(it.id), 1.0)
                    }
                    // Messages from the search are dropped.
                    ProductSearchScreen(
                        viewModel = searchViewModel,
                        isCompactLayout = compact,
                        onSelect = onProduct,
                        onDetail = onProduct,
                        onMessage = { },
                    )
                    // With no cart the list is empty.
                    CartLines(
                        cartLines = state.cart?.lines.orEmpty(),
                        unitOptionsByProduct = state.availableUnits,
                        onQuantityChanged = { lineId, productId, factor, quantity ->
                            cartViewModel.handleIntent(SaleIntent.UpdateLineQuantity(lineId, productId, factor, quantity))
                        },
                        onUnitChanged = { lineId, productId, unit, factor, quantityInBase ->
                            cartViewModel.handleIntent(SaleIntent.UpdateLineUnit(lineId, productId, unit, factor, quantityInBase))
                        },
                        onRemove = { cartViewModel.handleIntent(SaleIntent.RemoveLine(it)) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // The right-hand column has a fixed width of 320 dp, and the left column takes the
                // rest.
                Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val customerId = activeSale?.customerId
                    // Names come only from customers picked on this screen, so a customer id set
                    // any other way shows as "asignado".
                    Text(if (customerId == null) "Sin cliente" else "Cliente: ${customers[customerId]?.name ?: "asignado"}")
                    PosButton(if (customerId == null) "Asignar cliente" else "Cambiar cliente", { showCustomers = true }, Modifier.fillMaxWidth(), ButtonStyle.Secondary)
                    if (customerId != null) {
                        // Setting the customer to null removes it from the active sale.
                        PosButton("Quitar cliente", { cartViewModel.handleIntent(SaleIntent.SetSaleCustomer(null)) }, Modifier.fillMaxWidth(), ButtonStyle.Ghost)
                    }
                    PosButton("Ventas rápidas (F5)", { showQuickSale = true }, Modifier.fillMaxWidth(), ButtonStyle.Secondary)
                    CartSummary(
                        dto = state.cart,
                        onPay = { cartViewModel.handleIntent(SaleIntent.RequestCheckout) },
                        onClear = { cartViewModel.handleIntent(SaleIntent.RequestClearCart) },
                    )
                }
            }
            // The function-key bar is hidden in compact layouts or when shortcut help is turned
            // off.
            showFunctionKeys(visible = !compact && shortcutHelp.shortcutHelpEnabled, showF5 = true)
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // This prompt gets no dismiss action, so dismissing it outside also sends DismissError.
    state.error?.let { message ->
        ConfirmPrompt("Error", message, "Aceptar", { cartViewModel.handleIntent(SaleIntent.DismissError) }, null)
    }
    val product = state.weightDialogProduct
    // The weight dialog needs both the flag and a product; the flag alone shows nothing.
    if (state.showWeightDialog && product != null) {
        weightEntry(
            product = product,
            onConfirm = { cartViewModel.handleIntent(SaleIntent.ConfirmWeight(it)) },
            onCancel = { cartViewModel.handleIntent(SaleIntent.DismissWeightDialog) },
        )
    }
    // Confirming or cancelling is left to the view model, which is expected to clear
    // showClearConfirmation.
    if (state.showClearConfirmation) {
        ConfirmPrompt(
            "Limpiar carrito", "Se quitarán todos los productos de la venta.", "Limpiar",
            { cartViewModel.handleIntent(SaleIntent.ConfirmClearCart) },
            { cartViewModel.handleIntent(SaleIntent.DismissClearConfirmation) },
        )
    }
    // A non-null closeTarget names the sale awaiting confirmation, and its label goes into the
    // title.
    state.closeTarget?.let { sale ->
        ConfirmPrompt(
            "Cerrar ${sale.label}", "La venta y sus productos se descartan.", "Cerrar venta",
            { cartViewModel.handleIntent(SaleIntent.ConfirmCloseSale) },
            { cartViewModel.handleIntent(SaleIntent.DismissCloseSale) },
        )
    }
    // The price editor opens when the cart state carries a price-fix request, and saving shows
    // progress through isSavingPriceFix.
    state.priceFix?.let { request ->
        PriceEditorContent(
            request = request,
            title = "${request.productName}: precio por debajo del costo",
            saveText = "Guardar precio",
            saving = state.isSavingPriceFix,
            onSave = { cartViewModel.handleIntent(SaleIntent.SavePriceFix(it)) },
            onCancel = { cartViewModel.handleIntent(SaleIntent.DismissPriceFix) },
        )
    }
    // The count passed to the overview is a fixed 4, the same limit stated in the sale-limit
    // snackbar. Picking a sale or starting a new one closes the dialog, while closing a sale
    // leaves it open.
    if (showSales) {
        AlertDialog(
            onDismissRequest = { showSales = false },
            confirmButton = {},
            text = {
                SalesOverview(
                    openSales = state.openSales,
                    activeCartId = state.activeCartId,
                    openSalesCount = 4,
                    onCartSelected = { cartViewModel.handleIntent(SaleIntent.SelectSale(it)); showSales = false },
                    onCartClosed = { cartViewModel.handleIntent(SaleIntent.RequestCloseSale(it)) },
                    onNewSale = { cartViewModel.handleIntent(SaleIntent.NewSale); showSales = false },
                )
            },
        )
    }
    // Each picked product is added with its piece count as the quantity; products sold by weight
    // go in with 0.0 through addProduct and open the weight dialog.
    if (showQuickSale) {
        QuickSaleScreen(
            storeId = auth.tenantId,
            registerId = registerId,
            onConfirm = { picked ->
                picked.forEach { (p, pieces) -> addProduct(p.productId, p.name, p.sku, p.baseUnit, p.sellsByWeight, pieces.toDouble()) }
            },
            onDismiss = { showQuickSale = false },
        )
    }
    // The customer is stored in the local map before it is assigned, so the panel can show its
    // name at once.
    if (showCustomers) {
        selectCustomer(
            onDismiss = { showCustomers = false },
            onSelected = { customer ->
                customers[customer.id] = customer
                cartViewModel.handleIntent(SaleIntent.SetSaleCustomer(customer.id))
                showCustomers = false
            },
            allowCreate = true,
        )
    }
    // The dialog closes through its own dismiss or when a SaleConfirmed effect arrives.
    if (showCheckout) {
        CheckoutDialog(checkout) { showCheckout = false }
    }

    // The shift gate is composed last, so it covers everything else: a full-screen spinner while
    // loading, then the intro, open, unclosed-day or other-cashier dialog. Ready and Off draw
    // nothing.
    when (val gate = shift.gate) {
        ShiftState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        ShiftState.Recommend -> CashDrawerIntro(
            onEnable = { shiftViewModel.dispatch(ShiftCommand.EnableDailyClose) },
            onLater = { shiftViewModel.dispatch(ShiftCommand.DismissPrompt) },
        )
        // The opening amount is prefilled from the suggested fund in cents.
        ShiftState.NeedsOpen -> OpenCashDrawer(
            cashier = auth.user.name,
            amountCents = shift.suggestedFundCents,
            onOpen = { shiftViewModel.dispatch(ShiftCommand.Open(it)) },
            onCancel = { shiftViewModel.dispatch(ShiftCommand.CancelOpen) },
        )
        is ShiftState.NeedsPriorClose -> UnclosedDrawerWarning(
            openedBy = gate.shift.businessDate,
            onClose = onCloseShift,
            onExit = { shiftViewModel.dispatch(ShiftCommand.CancelPriorClose) },
        )
        is ShiftState.CashierMismatch -> OtherCashierDrawerWarning(
            cashier = gate.shift.cashierName,
            onAccept = { shiftViewModel.dispatch(ShiftCommand.AcknowledgeCashierMismatch) },
        )
        is ShiftState.Ready, ShiftState.Off -> Unit
    }
}

/** Payment of the cart: the method, the cash received and its change, then the completion. */
@Composable
private fun CheckoutDialog(checkout: CheckoutViewModel, onDismiss: () -> Unit) {
    // All the payment fields come from the checkout view model; this dialog only forwards edits
    // and the confirmation.
    val state by checkout.uiState.collectAsState()
    // The typed amount holds only the number, so the bill and exact buttons write plain decimals.
    val amountText: (Long) -> String = { MoneyFormatter.formatTwoDecimals(it / 100.0) }
    // While a confirmation is running, neither tapping outside nor the cancel button can close the
    // dialog.
    AlertDialog(
        onDismissRequest = { if (!state.isConfirming) onDismiss() },
        textContentColor = MaterialTheme.colorScheme.onSurface,
        title = { Text("Cobrar ${MoneyFormatter.formatCents(state.totalCents)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Changing the method keeps the cash text already typed.
                PaymentMethodSelector(state.method, { checkout.updatePayment(it, state.cashAmountText) })
                // The cash amount and change appear only for cash payments.
                if (state.method == PaymentMethod.CASH) {
                    CashPaymentContent(
                        cashAmountText = state.cashAmountText,
                        cashChangeCents = state.changeCents,
                        onCashAmountChange = { checkout.updatePayment(state.method, it) },
                        onDenominationClick = { checkout.updatePayment(state.method, amountText(state.tenderedCents + it)) },
                        onExactAmountClick = { checkout.updatePayment(state.method, amountText(state.totalCents)) },
                    )
                }
                // The error from the checkout state is shown inside the dialog in the danger
                // colour.
                state.error?.let { Text(it, color = PosPalette.Danger) }
            }
        },
        confirmButton = { PosButton("Confirmar venta", { checkout.confirmSale() }, enabled = !state.isConfirming) },
        dismissButton = { PosButton("Cancelar", onDismiss, style = ButtonStyle.Ghost, enabled = !state.isConfirming) },
    )
}

/**
 * With onDismiss null there is no cancel button, and dismissing the dialog runs onConfirm, so the
 * prompt can only end with its confirm action.
 */
@Composable
private fun ConfirmPrompt(title: String, text: String, confirmText: String, onConfirm: () -> Unit, onDismiss: (() -> Unit)?) {
    AlertDialog(
        onDismissRequest = onDismiss ?: onConfirm,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { PosButton(confirmText, onConfirm) },
        dismissButton = onDismiss?.let { { PosButton("Cancelar", it, style = ButtonStyle.Ghost) } },
    )
}
