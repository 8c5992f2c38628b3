/*
 * Keeps the inventory screen's state in one MutableStateFlow and sends one-off effects through a
 * buffered channel. Load stores the session and the write permission, then calls reload, which
 * fetches stock levels and afterwards refreshes any open movement history. Each successful write
 * (movement, return, minimums, policy) closes its form, sends a message and calls reload again.
 * Every form opener starts from closed(), so at most one of the entry/adjustment, waste,
 * internal-use and return forms is open at once. Product units, history pages and folio
 * suggestions are applied only if the draft or history they were requested for is still current.
 * Nothing reloads or writes until Load has supplied a session.
 */
package com.brarolia.pos.inventory2

import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.ui.components.parseAmount
import com.brarolia.pos.inventory.InventoryApi
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.inventory.ReturnItemData
import com.brarolia.pos.inventory.SaleForReturnDto
import com.brarolia.pos.inventory.UnitOption
import com.brarolia.pos.shared.api.dto.InventoryMovementDto
import com.brarolia.pos.shared.api.dto.StockLevelDto
import com.brarolia.pos.shared.api.dto.WasteCategory
import com.brarolia.pos.shared.api.rbac.Permission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * State holder of the inventory screen (AppRoute.Inventory): the stock list, one product's
 * movement history, the movement forms (entry, adjustment, waste, internal use), customer returns,
 * minimums with the per-product sale-without-stock policy, and the cost-lot picker.
 */
class BasketController(
    private val repository: InventoryApi,
    private val lots: InventoryLotLedger,
    private val scope: CoroutineScope,
) {
    /**
     * All changes go through update, which retries its read-modify-write atomically, so coroutines
     * finishing at the same time do not overwrite each other's fields.
     */
    private val mutableState = MutableStateFlow(InventoryUiState())
    val state: StateFlow<InventoryUiState> = mutableState.asStateFlow()

    /**
     * The buffer lets send return at once while the screen has room to collect later.
     * receiveAsFlow hands each effect to a single collector, once.
     */
    private val events = Channel<AlertSheetHost>(Channel.BUFFERED)
    val effects: Flow<AlertSheetHost> = events.receiveAsFlow()

    /**
     * PURCHASE and ADJUSTMENT share the inventoryMovement slot, while WASTE and INTERNAL_USE each
     * have their own slot.
     */
    enum class MovementType { PURCHASE, ADJUSTMENT, WASTE, INTERNAL_USE }

    /** Stock list filter. */
    enum class MovementTypeFilter(val label: String) { ALL("Todos"), LOW("Stock bajo"), OUT("Agotados") }

    /**
     * A null id places no category restriction on the list. Data-class equality is what lets
     * categories drop repeated entries with distinct().
     */
    data class CategoryFilter(val id: String?, val name: String) {
        companion object {
            val ALL = CategoryFilter(null, "Todas las categorías")
        }
    }

    /** One product's movement history, loaded a page at a time; [typeFilter] null means every type. */
    data class MovementsState(
        val productId: String,
        val typeFilter: String? = null,
        val items: List<InventoryMovementDto> = emptyList(),
        val total: Long = 0,
        val loading: Boolean = true,
    )

    /** An entry, adjustment, waste or internal use being captured. Quantity and cost stay as typed. */
    data class MovementDraft(
        val type: MovementType,
        val product: StockLevelDto? = null,
        val query: String = "",
        val quantity: String = "",
        val units: List<UnitOption> = emptyList(),
        val unit: UnitOption? = null,
        val increase: Boolean = false,
        val cost: String = "",
        val lot: String = "",
        val category: String = WasteCategory.ALL.first().first,
        val note: String = "",
        val error: String? = null,
    )

    /** A customer return: the sale found by folio, the quantity and destination typed per sale line. */
    data class ReturnDraft(
        val folio: String = "",
        val suggestions: List<String> = emptyList(),
        val sale: SaleForReturnDto? = null,
        val quantities: Map<String, String> = emptyMap(),
        val destinations: Map<String, String> = emptyMap(),
        val refundMethod: String = "CASH",
        val reason: String = "",
        val error: String? = null,
    )

    /** The minimum-stock and sale-without-stock prompt of one product; [policy] null inherits the general rule. */
    data class MinimumsEvents(
        val productId: String,
        val variantLabel: String,
        val colorSizeLabel: String?,
        val quantity: Double,
        val unit: String,
        val draft: String,
        val policy: String?,
        val saving: Boolean = false,
    )

    /**
     * An empty lots list still opens the picker, because openLotPicker uses an empty list when
     * loading fails.
     */
    data class LotPickerState(val product: StockLevelDto, val lots: List<InventoryLotLedger.OpenLot>)

    data class InventoryUiState(
        val session: InventorySession? = null,
        val canWrite: Boolean = false,
        val isLoading: Boolean = false,
        val items: List<StockLevelDto> = emptyList(),
        val searchQuery: String = "",
        val movementFilter: MovementTypeFilter = MovementTypeFilter.ALL,
        val categoryFilter: CategoryFilter = CategoryFilter.ALL,
        val selectedHistory: MovementsState? = null,
        val inventoryMovement: MovementDraft? = null,
        val waste: MovementDraft? = null,
        val internalConsumption: MovementDraft? = null,
        val customerReturn: ReturnDraft? = null,
        val isEditingMinimums: Boolean = false,
        val minimumDrafts: Map<String, String> = emptyMap(),
        val isSaving: Boolean = false,
        val prompt: MinimumsEvents? = null,
        val lotPicker: LotPickerState? = null,
        val infoMessage: String? = null,
    ) {
        /** The list after search, stock filter and category. */
        val stockItems: List<StockLevelDto>
            get() = items.filter { item ->
                val q = searchQuery.trim()
                (q.isEmpty() || listOfNotNull(item.productName, item.sku, item.barcode).any { it.contains(q, ignoreCase = true) }) &&
                    when (movementFilter) {
                        // The search is trimmed and matched, ignoring case, against name, SKU or
                        // barcode; listOfNotNull skips a missing SKU or barcode.
                        MovementTypeFilter.ALL -> true
                        // LOW keeps only items that SeverityLevels.classify labels "MEDIUM". OUT
                        // keeps zero and negative stock.
                        MovementTypeFilter.LOW -> SeverityLevels.classify(item.currentStock, item.minimumStock) == "MEDIUM"
                        MovementTypeFilter.OUT -> item.currentStock <= 0.0
                    } &&
                    (categoryFilter.id == null || item.categoryId == categoryFilter.id)
            }
        // visibleItems and stockLevels return the unfiltered list, while minimumItems returns the
        // filtered stockItems.
        val visibleItems: List<StockLevelDto> get() = items
        val stockLevels: List<StockLevelDto> get() = items
        val minimumItems: List<StockLevelDto> get() = stockItems
        val stockHistory: MovementsState? get() = selectedHistory
        // ALL always comes first, followed by one entry per distinct (id, name) pair in list
        // order. An id with no name uses the id as its label, and one id seen with two different
        // names gives two entries.
        val categories: List<CategoryFilter>
            get() = listOf(CategoryFilter.ALL) +
                items.mapNotNull { item -> item.categoryId?.let { CategoryFilter(it, item.categoryName ?: it) } }.distinct()
        val stockFilter: MovementTypeFilter get() = movementFilter
        val sortOrder: CategoryFilter get() = categoryFilter
        // These two flags are how the screen tells the purchase form from the adjustment form in
        // the shared slot.
        val purchaseMode: Boolean get() = inventoryMovement?.type == MovementType.PURCHASE
        val adjustmentMode: Boolean get() = inventoryMovement?.type == MovementType.ADJUSTMENT

        // The one inventory:write permission grants every stock action.
        val canRegisterEntry: Boolean get() = canWrite
        val canAdjust: Boolean get() = canWrite
        val canRegisterReturn: Boolean get() = canWrite
        val canRegisterWaste: Boolean get() = canWrite
        val canRegisterInternalConsumption: Boolean get() = canWrite
        val canEditMinimums: Boolean get() = canWrite
        val canAdjustStock: Boolean get() = canWrite
        val canReceiveStock: Boolean get() = canWrite
        val canTransferStock: Boolean get() = canWrite
        val canCountStock: Boolean get() = canWrite
        val canWriteOffStock: Boolean get() = canWrite
    }

    /**
     * Snackbar carries load and save failures; Message follows a successful change.
     */
    sealed interface AlertSheetHost {
        data class Snackbar(val message: String) : AlertSheetHost

        /** A change to stock: shown, and the alert count is refreshed. */
        data class Message(val message: String) : AlertSheetHost

        /** A registered return, for its refund sheet and the corrected sale ticket. */
        data class AlertSheetState(
            val saleId: String,
            val receiptNumber: String,
            val refundCents: Long,
            val method: String,
        ) : AlertSheetHost
    }

    sealed interface Event {
        /** Signs the screen in: the session that writes movements and the user's permission keys. */
        data class Load(val context: InventorySession, val permissions: List<String>) : Event
        data class MinimumStockChanged(val productId: String, val value: String) : Event
    }

    /**
     * Extending Event keeps onEvent's when exhaustive over both interfaces without an else branch.
     */
    sealed interface ReturnEvent : Event {
        data class OpenProduct(val productId: String, val name: String) : ReturnEvent
        data class StockSelected(val item: StockLevelDto) : ReturnEvent
        data class ModeSelected(val type: MovementType) : ReturnEvent

        /** Submits the open form. */
        data object Confirm : ReturnEvent

        /** Closes the open form. */
        data object Cancel : ReturnEvent
        data object Refresh : ReturnEvent
        data class FolioChanged(val folio: String) : ReturnEvent
        data object ReturnDismissed : ReturnEvent
        data object OpenHistory : ReturnEvent
        data class SearchChanged(val query: String) : ReturnEvent
        data class FilterChanged(val filter: MovementTypeFilter) : ReturnEvent
        data class CategoryChanged(val category: CategoryFilter) : ReturnEvent
    }

    fun onEvent(event: Event) {
        when (event) {
            is Event.Load -> {
                // The permission is checked once, here; new permissions take effect only with
                // another Load.
                mutableState.update { it.copy(session = event.context, canWrite = hasPermission(event.permissions, Permission.INVENTORY_WRITE)) }
                reload()
            }
            is Event.MinimumStockChanged -> mutableState.update { it.copy(minimumDrafts = it.minimumDrafts + (event.productId to event.value)) }
            is ReturnEvent.OpenProduct -> openHistory(event.productId)
            is ReturnEvent.StockSelected -> openHistory(event.item.productId)
            is ReturnEvent.ModeSelected -> openForm(event.type)
            ReturnEvent.Confirm -> submit()
            ReturnEvent.Cancel -> closeForms()
            ReturnEvent.Refresh -> reload()
            is ReturnEvent.FolioChanged -> changeFolio(event.folio)
            ReturnEvent.ReturnDismissed -> mutableState.update { it.copy(customerReturn = null) }
            // Reloads the first page of the open history with its current filter, and does nothing
            // when no history is open.
            ReturnEvent.OpenHistory -> state.value.selectedHistory?.let { loadHistory(it.productId, it.typeFilter, append = false) }
            is ReturnEvent.SearchChanged -> mutableState.update { it.copy(searchQuery = event.query) }
            is ReturnEvent.FilterChanged -> mutableState.update { it.copy(movementFilter = event.filter) }
            is ReturnEvent.CategoryChanged -> mutableState.update { it.copy(categoryFilter = event.category) }
        }
    }

    fun openCustomerReturn() = mutableState.update { closed(it).copy(customerReturn = ReturnDraft()) }

    fun openWaste() = openForm(MovementType.WASTE)

    fun openInternalConsumption() = openForm(MovementType.INTERNAL_USE)

    /** Opens a movement form, on the product whose history is open if any. */
    private fun openForm(type: MovementType) {
        // Read before the form state is replaced. The product is looked up in the unfiltered
        // items, and if the open history's product is not found there, the form opens with no
        // product.
        val product = state.value.selectedHistory?.let { h -> state.value.items.firstOrNull { it.productId == h.productId } }
        val draft = MovementDraft(type)
        mutableState.update {
            when (type) {
                MovementType.PURCHASE, MovementType.ADJUSTMENT -> closed(it).copy(inventoryMovement = draft)
                MovementType.WASTE -> closed(it).copy(waste = draft)
                MovementType.INTERNAL_USE -> closed(it).copy(internalConsumption = draft)
            }
        }
        // Must run after the update: updateDraft changes only a form that is already non-null, so
        // calling it earlier would lose the product.
        if (product != null) chooseProduct(product)
    }

    /**
     * Closes only the four forms; the open history, the minimums prompt and the lot picker stay as
     * they are.
     */
    private fun closed(s: InventoryUiState) = s.copy(inventoryMovement = null, waste = null, internalConsumption = null, customerReturn = null)

    private fun closeForms() = mutableState.update { closed(it) }

    /** Changes whichever movement form is open. */
    fun updateDraft(change: (MovementDraft) -> MovementDraft) = mutableState.update {
        // Only one slot is ever non-null, so the change reaches exactly the open form. With no
        // form open, the state stays the same.
        it.copy(
            inventoryMovement = it.inventoryMovement?.let(change),
            waste = it.waste?.let(change),
            internalConsumption = it.internalConsumption?.let(change),
        )
    }

    /** Sets the form's product and offers its units: the base unit first, then its conversions. */
    fun chooseProduct(product: StockLevelDto) {
        // Units are cleared first so a unit from the last product can never be submitted for this
        // one.
        updateDraft { it.copy(product = product, units = emptyList(), unit = null, error = null) }
        scope.launch {
            val units = runCatching { repository.loadProduct(product.productId, product.baseUnit) }.getOrDefault(emptyList())
            // Equality with the requested product keeps a slow reply from overwriting a later
            // choice. A failed load leaves units empty, and submitMovement then falls back to the
            // base unit with factor 1.
            updateDraft { if (it.product == product) it.copy(units = units, unit = units.firstOrNull()) else it }
        }
    }

    private fun submit() {
        val s = state.value
        // If several slots were set, movement forms would win over the return; with no form open,
        // Confirm does nothing.
        val draft = s.inventoryMovement ?: s.waste ?: s.internalConsumption
        when {
            draft != null -> submitMovement(draft)
            s.customerReturn != null -> submitReturn(s.customerReturn)
        }
    }

    private fun submitMovement(draft: MovementDraft) {
        // Without a session, the submit is dropped with no error shown.
        val session = state.value.session ?: return
        val product = draft.product ?: return updateDraft { it.copy(error = "Elige un producto") }
        // Any text that parseAmount rejects gets the greater-than-zero message in the form.
        val quantity = parseAmount(draft.quantity) ?: return updateDraft { it.copy(error = "La cantidad debe ser mayor que cero") }
        val unit = draft.unit ?: UnitOption(product.baseUnit, 1.0)
        // The typed quantity and unit are sent unchanged next to the converted amount. For
        // example, 2 of a unit with factorToBase 12 gives a base of 24.0.
        val base = quantity * unit.factorToBase
        val note = draft.note.trim()
        // The saving flag is set before launching, so the screen can block a second confirm while
        // the request runs.
        mutableState.update { it.copy(isSaving = true) }
        scope.launch {
            runCatching {
                when (draft.type) {
                    MovementType.PURCHASE -> repository.recordStockEntry(
                        session, product.productId, product.productName, product.sku, quantity, unit.unit, base, product.baseUnit,
                        draft.cost.trim().replace(',', '.').toDoubleOrNull()?.let(MoneyFormatter::toCents), draft.lot.trim(), note,
                    )
                    MovementType.ADJUSTMENT -> repository.recordStockAdjustment(
                        session, product.productId, product.productName, product.sku, draft.increase, quantity, unit.unit, base, product.baseUnit, note,
                    )
                    // The draft keeps the category's first element; the matching second element is
                    // what gets sent, or null if no entry matches.
                    MovementType.WASTE -> repository.registerWaste(
                        session, product.productId, product.productName, product.sku, quantity, unit.unit, base, product.baseUnit,
                        null, note.ifEmpty { null }, WasteCategory.ALL.firstOrNull { it.first == draft.category }?.second,
                    )
                    MovementType.INTERNAL_USE -> repository.registerInternalUse(
                        session, product.productId, product.productName, product.sku, quantity, unit.unit, base, product.baseUnit, null, note.ifEmpty { null },
                    )
                }
            }.onSuccess { movement ->
                mutableState.update { closed(it).copy(isSaving = false) }
                // send runs after the forms are closed, and reload then refreshes the stock list
                // and any open history.
                events.send(AlertSheetHost.Message("Movimiento ${movement.folio} registrado"))
                reload()
            }.onFailure { error ->
                mutableState.update { it.copy(isSaving = false) }
                // On failure the form stays open with the error, so the user can correct it and
                // confirm again.
                updateDraft { it.copy(error = error.message ?: "No se pudo registrar el movimiento") }
            }
        }
    }

    /** Reloads the stock list and, when one is open, the product's history. */
    private fun reload() {
        // Before Load there is no session, so nothing is fetched and isLoading stays unchanged.
        val session = state.value.session ?: return
        mutableState.update { it.copy(isLoading = true) }
        scope.launch {
            // Both calls must succeed; if either fails, the item list is left as it was.
            runCatching { repository.listLowStockAlerts(session.branchId) to repository.isStockEmpty() }
                .onSuccess { (levels, empty) ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            items = levels,
                            infoMessage = if (empty && levels.isNotEmpty()) "Aún no hay movimientos: registra una entrada para fijar existencias." else null,
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update { it.copy(isLoading = false) }
                    events.send(AlertSheetHost.Snackbar(error.message ?: "No se pudo cargar el inventario"))
                }
            // Runs after the stock fetch whether it succeeded or failed, since onFailure does not
            // leave the coroutine.
            state.value.selectedHistory?.let { loadHistory(it.productId, it.typeFilter, append = false) }
        }
    }

    private fun openHistory(productId: String) {
        // A new MovementsState starts with loading true, no items and no type filter.
        mutableState.update { it.copy(selectedHistory = MovementsState(productId)) }
        loadHistory(productId, null, append = false)
    }

    fun closeHistory() = mutableState.update { it.copy(selectedHistory = null) }

    fun setHistoryFilter(type: String?) {
        val history = state.value.selectedHistory ?: return
        // Changing the filter drops the pages already loaded, so the list restarts at offset 0.
        mutableState.update { it.copy(selectedHistory = MovementsState(history.productId, type)) }
        loadHistory(history.productId, type, append = false)
    }

    fun loadMoreHistory() {
        val history = state.value.selectedHistory ?: return
        loadHistory(history.productId, history.typeFilter, append = true)
    }

    private fun loadHistory(productId: String, type: String?, append: Boolean) {
        // The offset is the number of items already loaded. With 60 loaded, the next request
        // starts at 60 and asks for up to 30.
        val offset = if (append) state.value.selectedHistory?.items?.size ?: 0 else 0
        scope.launch {
            // countMovements takes no type, so count is the product's total across all types.
            runCatching { repository.listProducts(productId, type, HISTORY_PAGE, offset) to repository.countMovements(productId) }
                .onSuccess { (page, count) ->
                    mutableState.update { s ->
                        val current = s.selectedHistory?.takeIf { it.productId == productId && it.typeFilter == type } ?: return@update s
                        val items = if (append) current.items + page else page
                        // A filtered history has no count of its own: a short page ends it.
                        val total = if (type == null || page.size == HISTORY_PAGE) count else items.size.toLong()
                        s.copy(selectedHistory = current.copy(items = items, total = total, loading = false))
                    }
                }
                .onFailure { error ->
                    mutableState.update { s ->
                        s.copy(selectedHistory = s.selectedHistory?.takeIf { it.productId == productId && it.typeFilter == type }?.copy(loading = false) ?: s.selectedHistory)
                    }
                    events.send(AlertSheetHost.Snackbar(error.message ?: "No se pudo cargar el historial"))
                }
        }
    }

    // ── Devoluciones ────────────────────────────────────────────────────

    private fun changeFolio(folio: String) {
        // Any edit clears the return error.
        mutableState.update { s -> s.copy(customerReturn = s.customerReturn?.copy(folio = folio, error = null)) }
        // Below two trimmed characters there is no search, and the old suggestions stay.
        if (folio.trim().length < 2) return
        scope.launch {
            val found = runCatching { repository.searchSaleFolios(folio.trim()) }.getOrDefault(emptyList())
            // Compares against the untrimmed folio, so only the latest keystroke's results are
            // applied.
            mutableState.update { s -> s.copy(customerReturn = s.customerReturn?.takeIf { it.folio == folio }?.copy(suggestions = found) ?: s.customerReturn) }
        }
    }

    /** Looks the sale up by its folio and lists its lines with what can still be returned. */
    fun loadReturnSale(folio: String) {
        scope.launch {
            // A failed lookup and a sale that does not exist both end as null, which shows the
            // not-found error.
            val sale = runCatching { repository.loadSaleForReturn(folio.trim()) }.getOrNull()
            mutableState.update { s ->
                s.copy(
                    customerReturn = s.customerReturn?.copy(
                        folio = folio, suggestions = emptyList(), sale = sale, quantities = emptyMap(), destinations = emptyMap(),
                        error = if (sale == null) "No se encontró la venta $folio" else null,
                    )
                )
            }
        }
    }

    fun updateReturn(change: (ReturnDraft) -> ReturnDraft) = mutableState.update { s -> s.copy(customerReturn = s.customerReturn?.let(change)) }

    private fun submitReturn(draft: ReturnDraft) {
        val session = state.value.session ?: return
        val sale = draft.sale ?: return updateReturn { it.copy(error = "Busca la venta por su folio") }
        // Lines whose quantity text cannot be parsed are skipped, and a line with no destination
        // goes to RESTOCK. The base amount scales by the line's factor, so returning 3 with
        // baseFactor 0.5 gives 1.5.
        val items = sale.items.mapNotNull { line ->
            val quantity = parseAmount(draft.quantities[line.saleItemId].orEmpty()) ?: return@mapNotNull null
            val destination = draft.destinations[line.saleItemId] ?: "RESTOCK"
            ReturnItemData(
                line.saleItemId, line.productId, line.productName, line.sku, quantity, line.unit, quantity * line.baseFactor, line.baseUnit,
                destination, if (destination == "WASTE") "DAMAGED" else null,
            )
        }
        // If no line has a usable quantity, nothing is sent and the form asks for one.
        if (items.isEmpty()) return updateReturn { it.copy(error = "Indica la cantidad a devolver") }
        mutableState.update { it.copy(isSaving = true) }
        scope.launch {
            runCatching {
                // An empty reason is sent as "Devolución".
                repository.processReturn(session, sale.saleId, sale.folio, items, draft.refundMethod, draft.reason.trim().ifEmpty { "Devolución" }, "", null)
            }.onSuccess { saleReturn ->
                mutableState.update { closed(it).copy(isSaving = false) }
                // The effect pairs the sale with the return's own folio, refund amount and method.
                events.send(AlertSheetHost.AlertSheetState(sale.saleId, saleReturn.folio, saleReturn.refundAmountCents, saleReturn.refundMethod))
                reload()
            }.onFailure { error ->
                mutableState.update { it.copy(isSaving = false) }
                updateReturn { it.copy(error = error.message ?: "No se pudo registrar la devolución") }
            }
        }
    }

    // ── Mínimos y política de venta sin stock ───────────────────────────

    fun startEditingMinimums() = mutableState.update { it.copy(isEditingMinimums = true, minimumDrafts = emptyMap()) }

    /** Leaves the minimums editor without saving. */
    fun onSecondaryAction() = mutableState.update { it.copy(isEditingMinimums = false, minimumDrafts = emptyMap()) }

    /** Saves every minimum typed in the editor. */
    fun onTertiaryAction() {
        // Without a session, nothing is saved and the editor stays open.
        val session = state.value.session ?: return
        val drafts = state.value.minimumDrafts
        mutableState.update { it.copy(isSaving = true) }
        scope.launch {
            runCatching {
                // Saves run one at a time. A product no longer in items is skipped, and text that
                // does not parse sends a null threshold. One exception stops the loop: earlier
                // products stay saved and later ones are not sent.
                drafts.forEach { (productId, text) ->
                    val item = state.value.items.firstOrNull { it.productId == productId } ?: return@forEach
                    repository.setReorderThreshold(session, productId, item.baseUnit, text.trim().replace(',', '.').toDoubleOrNull())
                }
            }.onSuccess {
                // Drafts are cleared only on success, so after a failure the editor keeps what was
                // typed.
                mutableState.update { it.copy(isSaving = false, isEditingMinimums = false, minimumDrafts = emptyMap()) }
                events.send(AlertSheetHost.Message("Mínimos guardados"))
                reload()
            }.onFailure { error ->
                mutableState.update { it.copy(isSaving = false) }
                events.send(AlertSheetHost.Snackbar(error.message ?: "No se pudieron guardar los mínimos"))
            }
        }
    }

    /** Opens the minimum and policy prompt of [item]. */
    fun onMinimumsItemClick(item: StockLevelDto) {
        scope.launch {
            // When the policy cannot be loaded, it is null, the same as inheriting the general
            // rule.
            val policy = runCatching { repository.loadProductStockPolicy(item.productId) }.getOrNull()
            mutableState.update {
                it.copy(
                    prompt = MinimumsEvents(
                        item.productId, item.productName, item.sku, item.currentStock, item.baseUnit,
                        item.minimumStock?.let(MoneyFormatter::formatCompact) ?: "", policy,
                    )
                )
            }
        }
    }

    /** Opens the prompt of [item], or closes it with null. */
    fun onDetailClick(item: StockLevelDto?) = if (item == null) mutableState.update { it.copy(prompt = null) } else onMinimumsItemClick(item)

    /**
     * Replaces the open prompt's typed minimum; without an open prompt, it does nothing.
     */
    fun onSearchQueryChange(draft: String) = mutableState.update { s -> s.copy(prompt = s.prompt?.copy(draft = draft)) }

    /**
     * Sets the open prompt's policy, where null means inherit; without a prompt, it does nothing.
     */
    fun onSearchSubmit(policy: String?) = mutableState.update { s -> s.copy(prompt = s.prompt?.copy(policy = policy)) }

    fun onMinimumCancel() = mutableState.update { it.copy(prompt = null) }

    fun onMinimumSave() {
        val session = state.value.session ?: return
        val prompt = state.value.prompt ?: return
        // Uses the prompt read above, so edits made after this point are overwritten.
        mutableState.update { it.copy(prompt = prompt.copy(saving = true)) }
        scope.launch {
            runCatching {
                // The threshold is saved before the policy. If the policy save fails, the
                // threshold stays saved and the prompt reopens for another try.
                repository.setReorderThreshold(session, prompt.productId, prompt.unit, prompt.draft.trim().replace(',', '.').toDoubleOrNull())
                repository.saveProductStockPolicy(prompt.productId, prompt.policy)
            }.onSuccess {
                mutableState.update { it.copy(prompt = null) }
                events.send(AlertSheetHost.Message("Mínimo guardado"))
                reload()
            }.onFailure { error ->
                mutableState.update { s -> s.copy(prompt = s.prompt?.copy(saving = false)) }
                events.send(AlertSheetHost.Snackbar(error.message ?: "No se pudo guardar el mínimo"))
            }
        }
    }

    // ── Lote de costo ───────────────────────────────────────────────────

    fun openLotPicker(product: StockLevelDto) {
        scope.launch {
            // A failed load still opens the picker, with an empty list.
            val open = runCatching { lots.openLots(product.productId) }.getOrDefault(emptyList())
            mutableState.update { it.copy(lotPicker = LotPickerState(product, open)) }
        }
    }

    /** Pins the lot the product's cost and sales draw from first. */
    fun selectLot(lotId: String) {
        val picker = state.value.lotPicker ?: return
        scope.launch {
            // The selection time is sent as the ISO-8601 text of Clock.System.now(). On failure
            // the picker stays open.
            runCatching { lots.setActiveLot(picker.product.productId, lotId, null, Clock.System.now().toString()) }
                .onSuccess { mutableState.update { it.copy(lotPicker = null) } }
                .onFailure { error -> events.send(AlertSheetHost.Snackbar(error.message ?: "No se pudo fijar el lote")) }
        }
    }

    /** Back to the automatic choice: the oldest open lot first. */
    fun useOldestLot() {
        val picker = state.value.lotPicker ?: return
        scope.launch {
            // On failure the picker stays open, so the user can try again.
            runCatching { lots.clearActiveLot(picker.product.productId) }
                .onSuccess { mutableState.update { it.copy(lotPicker = null) } }
                .onFailure { error -> events.send(AlertSheetHost.Snackbar(error.message ?: "No se pudo volver al lote más antiguo")) }
        }
    }

    fun closeLotPicker() = mutableState.update { it.copy(lotPicker = null) }

    private companion object {
        /**
         * The history page size, also used to tell that a filtered history has reached its end.
         */
        const val HISTORY_PAGE = 30
    }
}
