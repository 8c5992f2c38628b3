/*
 * Holds all purchasing UI state in one StateFlow and changes it only through onAction, which
 * copies a new PurchaseUiState each time. The screen field picks the view, and nested drafts carry
 * the purchase being captured, the line being captured (selectedDraft), receipt quantities and the
 * supplier form. Single-purchase reads such as getPurchase run on the caller's thread. Page loads,
 * product searches and writes run as coroutines in the given scope. Writes go through write, which
 * needs a session built from the local database, and each successful purchase write reloads the
 * current list page.
 */
package com.brarolia.pos.purchase.viewmodel

import com.brarolia.pos.category.BelowCostValidator
import com.brarolia.pos.category.TierBelowCost
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryApi
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.inventory.UnitOption
import com.brarolia.pos.purchase.data.PurchaseItemInput
import com.brarolia.pos.purchase.data.PurchaseRepository
import com.brarolia.pos.purchase.data.SupplierRepository
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.PurchaseDto
import com.brarolia.pos.shared.api.dto.SupplierDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Purchasing: the purchase list, the purchase form with its lines, the detail, receiving goods and
 * the suppliers. Every change goes through [PurchaseRepository] and [SupplierRepository], which
 * store it and queue its event.
 */
class PurchaseViewModel(
    private val purchases: PurchaseRepository,
    private val supplierRepository: SupplierRepository,
    private val inventory: InventoryApi,
    private val database: EnaroDb,
    private val scope: CoroutineScope,
) {
    /**
     * The enum name doubles as the status string passed to the repository in loadPage. ALL means
     * no status filter.
     */
    enum class PurchaseStatusFilter { ALL, DRAFT, PARTIAL, COMPLETE, CANCELLED }

    /**
     * Selects which SupplierDraft field a FieldChanged action overwrites.
     */
    enum class SupplierField { NAME, RFC, PHONE, EMAIL, ADDRESS, CONTACT, NOTES }

    /** Which purchasing screen is shown. */
    enum class Screen { LIST, FORM, DETAIL, RECEIPT, SUPPLIERS }

    /** The purchase being captured; [purchaseId] is set when a DRAFT is edited. */
    data class PurchaseDraft(
        val purchaseId: String? = null,
        val folio: String? = null,
        val supplierId: String? = null,
        val invoiceFolio: String = "",
        val purchaseDate: String = Clock.System.now().toString().substringBefore("T"),
        val items: List<PurchaseItemInput> = emptyList(),
        val isSaving: Boolean = false,
    ) {
        /**
         * Computed on every read by summing each line's computeTotalCostCents. There is no cached
         * total.
         */
        val totalEstimatedCents: Long get() = items.sumOf { it.computeTotalCostCents() }
    }

    /** One line being added ([editingIndex] null) or edited. Amounts are per base unit. */
    data class EntryDraft(
        val editingIndex: Int? = null,
        val query: String = "",
        val matches: List<ProductLite> = emptyList(),
        val product: ProductLite? = null,
        val units: List<UnitOption> = emptyList(),
        val unit: String = "",
        val quantity: String = "",
        val cost: String = "",
        val priceCents: Long? = null,
        val lastPaidCents: Long? = null,
        val tiers: List<PriceTierDto> = emptyList(),
    ) {
        val name: String get() = unit
        /**
         * This is the factor of the chosen unit. It falls back to 1.0 when the unit is not among
         * units, for example before a product's units are loaded.
         */
        val conversionFactor: Double get() = units.firstOrNull { it.unit == unit }?.factorToBase ?: 1.0
        /**
         * Blank, non-numeric, zero or negative text gives null, which keeps toInput and isSaved
         * false.
         */
        private val unitCostCents: Long? get() = cost.trim().toDoubleOrNull()?.takeIf { it > 0 }?.let(MoneyFormatter::toCents)
        private val quantityValue: Double? get() = quantity.trim().toDoubleOrNull()?.takeIf { it > 0 }

        /** True once a product, a quantity and a cost are captured: the cost panel then shows. */
        val isSaved: Boolean get() = product != null && unitCostCents != null && quantityValue != null
        /**
         * Cost per base unit is the cost per chosen unit divided by its factor. For example, a box
         * with factor 12 costing 120.00 comes out near 10.00 per piece, with rounding done by
         * MoneyFormatter.divideAmount.
         */
        val costCents: Long? get() = unitCostCents?.let { MoneyFormatter.divideAmount(it, conversionFactor) }
        /**
         * This is sale price minus base-unit cost. It is null if either is missing and negative
         * when the price is below cost.
         */
        val marginCents: Long? get() = costCents?.let { c -> priceCents?.let { it - c } }
        /**
         * Margin as a share of sale price. For example, a price of 1500 and a cost of 1000 give
         * 500, which is 33.33%. It is null when the price is missing or zero, which avoids
         * dividing by zero.
         */
        val marginPercent: Double? get() = marginCents?.let { m -> priceCents?.takeIf { it > 0 }?.let { m * 100.0 / it } }
        /**
         * Quantity times the cost of the chosen unit, truncated by toLong. For example, 2.5 × 1999
         * = 4997.5, which becomes 4997.
         */
        val totalCents: Long? get() = unitCostCents?.let { c -> quantityValue?.let { (it * c).toLong() } }
        /**
         * Tiers are compared against the base-unit cost, because tier prices are per base unit.
         */
        val belowCostTiers: List<TierBelowCost> get() = BelowCostValidator.belowCostTiers(tiers, costCents)

        /**
         * This returns null unless a product, a positive quantity and a positive cost are all
         * present. close relies on that null to drop an incomplete line.
         */
        fun toInput(): PurchaseItemInput? {
            val p = product ?: return null
            val q = quantityValue ?: return null
            val c = unitCostCents ?: return null
            // Base quantity is quantity × factor, so 3 boxes with factor 12 give 36. The stored
            // cost stays per chosen unit.
            return PurchaseItemInput(p.id, p.name, p.sku, q, unit, p.baseUnit, q * conversionFactor, c)
        }
    }

    /** Quantities typed per purchase line id while receiving. */
    data class ReceiptDraft(
        val purchase: PurchaseDto,
        val quantities: Map<String, String> = emptyMap(),
        val isSaving: Boolean = false,
    ) {
        /** At least one positive quantity and nothing beyond what is pending. */
        val isValid: Boolean
            get() = !isSaving && purchase.items.any { (quantities[it.id]?.trim()?.toDoubleOrNull() ?: 0.0) > 0.0 } &&
                purchase.items.all { (quantities[it.id]?.trim()?.toDoubleOrNull() ?: 0.0) <= it.expectedQuantity - it.receivedQuantity + 0.0001 }
    }

    /**
     * A null id makes saveSupplier pass null to the repository, as for a new supplier. Optional
     * fields use "" rather than null.
     */
    data class SupplierDraft(
        val id: String? = null,
        val name: String = "",
        val rfc: String = "",
        val phone: String = "",
        val email: String = "",
        val address: String = "",
        val contact: String = "",
        val notes: String = "",
        val isReadOnly: Boolean = false,
    )

    /**
     * One immutable snapshot. Every change replaces it with copy inside mutableState.update.
     */
    data class PurchaseUiState(
        val screen: Screen = Screen.LIST,
        val purchases: List<PurchaseDto> = emptyList(),
        val totalCount: Long = 0,
        val currentPage: Int = 0,
        val totalPages: Int = 0,
        val searchQuery: String = "",
        val statusFilter: PurchaseStatusFilter = PurchaseStatusFilter.ALL,
        val isLoading: Boolean = false,
        val suppliers: List<SupplierDto> = emptyList(),
        val draft: PurchaseDraft? = null,
        val selectedDraft: EntryDraft? = null,
        val purchase: PurchaseDto? = null,
        val receiptDraft: ReceiptDraft? = null,
        val supplierDraft: SupplierDraft? = null,
        val message: String? = null,
        val error: String? = null,
        val canCreate: Boolean = false,
        val canEdit: Boolean = false,
        val canReceive: Boolean = false,
        val canManageSuppliers: Boolean = false,
    )

    sealed class PurchaseAction {
        data object Reload : PurchaseAction()
        data class SearchChanged(val query: String) : PurchaseAction()
        data class StatusFilterChanged(val filter: PurchaseStatusFilter) : PurchaseAction()
        data class GoToPage(val page: Int) : PurchaseAction()
        data object OpenSuppliers : PurchaseAction()
        data object NewPurchase : PurchaseAction()
        data class ViewPurchase(val id: String) : PurchaseAction()
        data class EditPurchase(val id: String) : PurchaseAction()
        data class EditDraft(val id: String) : PurchaseAction()
        data class CancelPurchase(val id: String) : PurchaseAction()
        data class OpenReception(val id: String) : PurchaseAction()
        data class SetSupplier(val supplierId: String) : PurchaseAction()
        data class SetInvoiceFolio(val value: String) : PurchaseAction()
        data class SetPurchaseDate(val value: String) : PurchaseAction()
        data class SetProductQuery(val query: String) : PurchaseAction()
        data class EditItem(val index: Int) : PurchaseAction()
        data class RemoveItem(val index: Int) : PurchaseAction()
        data class ProductSelected(val product: ProductLite) : PurchaseAction()
        data class UnitChanged(val unit: String) : PurchaseAction()
        data class QuantityChanged(val value: String) : PurchaseAction()
        data class CostChanged(val value: String) : PurchaseAction()
        data object ClearSelection : PurchaseAction()
        data object ConfirmPurchase : PurchaseAction()
        data object Close : PurchaseAction()
        data object Dismiss : PurchaseAction()
        data class ItemQuantityChanged(val purchaseItemId: String, val value: String) : PurchaseAction()
        data object SubmitReceipt : PurchaseAction()
        data class OpenSupplierForm(val supplier: SupplierDto?) : PurchaseAction()
        data class FieldChanged(val field: SupplierField, val value: String) : PurchaseAction()
        data object Save : PurchaseAction()
        data object Back : PurchaseAction()
    }

    private val mutableState = MutableStateFlow(PurchaseUiState())
    val state: StateFlow<PurchaseUiState> = mutableState.asStateFlow()

    /**
     * This is an alias of onAction, so either entry point behaves the same.
     */
    fun dispatch(action: PurchaseAction) = onAction(action)

    fun onAction(action: PurchaseAction) {
        when (action) {
            PurchaseAction.Reload -> {
                // Leaving any open purchase, receipt or form here means the list shows after the
                // reload.
                mutableState.update { it.copy(screen = Screen.LIST, purchase = null, receiptDraft = null, draft = null) }
                // currentPage is read after the update. loadPage clamps it if the page count has
                // shrunk.
                loadPage(mutableState.value.currentPage)
            }
            is PurchaseAction.SearchChanged -> {
                // The product picker and the purchase list share this action: while a line is
                // being captured it searches products.
                val entry = mutableState.value.selectedDraft
                // While a line is being captured, the text updates that line's product query
                // instead of the list filter.
                if (entry != null) {
                    searchProducts(entry.copy(query = action.query))
                } else {
                    mutableState.update { it.copy(searchQuery = action.query) }
                    // A new search restarts at the first page, since the old page number may not
                    // exist under the new filter.
                    loadPage(0)
                }
            }
            is PurchaseAction.StatusFilterChanged -> {
                mutableState.update { it.copy(statusFilter = action.filter) }
                // The list restarts at the first page for the same reason as a new search.
                loadPage(0)
            }
            is PurchaseAction.GoToPage -> loadPage(action.page)
            PurchaseAction.OpenSuppliers -> mutableState.update { it.copy(screen = Screen.SUPPLIERS) }
            // PurchaseDraft() stamps today's date as the part of Clock.System.now() before "T",
            // which is the UTC date. Any line still being captured is dropped.
            PurchaseAction.NewPurchase -> mutableState.update {
                it.copy(screen = Screen.FORM, draft = PurchaseDraft(), selectedDraft = null, error = null)
            }
            is PurchaseAction.ViewPurchase -> openPurchase(action.id, Screen.DETAIL)
            is PurchaseAction.EditPurchase -> openPurchase(action.id, Screen.RECEIPT)
            is PurchaseAction.OpenReception -> openPurchase(action.id, Screen.RECEIPT)
            is PurchaseAction.EditDraft -> {
                // An unknown id does nothing and leaves the current screen as it is.
                val dto = purchases.getPurchase(action.id) ?: return
                // Each stored line is rebuilt from its expected quantity and cost, so received
                // quantities are not carried into the draft.
                val items = dto.items.map {
                    PurchaseItemInput(
                        it.productId, it.productName.orEmpty(), it.sku, it.expectedQuantity, it.unit,
                        it.baseUnit, it.quantityExpectedBase, it.unitCostCents,
                    )
                }
                // Keeping dto.id in the draft makes confirmPurchase call updatePurchase instead of
                // createPurchase.
                mutableState.update {
                    it.copy(
                        screen = Screen.FORM, receiptDraft = null, selectedDraft = null, error = null,
                        draft = PurchaseDraft(dto.id, dto.folio, dto.supplierId, dto.invoiceFolio, dto.purchaseDate, items),
                    )
                }
            }
            is PurchaseAction.CancelPurchase -> write("Compra cancelada") { session ->
                purchases.deletePurchase(session, action.id)
                // This runs only after deletePurchase returns without throwing. On failure the
                // screen stays where it was.
                mutableState.update { it.copy(screen = Screen.LIST, purchase = null, receiptDraft = null) }
                // Reloads the current list page after the purchase is removed.
                loadPage(mutableState.value.currentPage)
            }
            is PurchaseAction.SetSupplier -> updateDraft { it.copy(supplierId = action.supplierId) }
            is PurchaseAction.SetInvoiceFolio -> updateDraft { it.copy(invoiceFolio = action.value) }
            is PurchaseAction.SetPurchaseDate -> updateDraft { it.copy(purchaseDate = action.value) }
            is PurchaseAction.SetProductQuery -> searchProducts(EntryDraft(query = action.query))
            is PurchaseAction.EditItem -> {
                // A missing draft or an out-of-range index does nothing.
                val line = mutableState.value.draft?.items?.getOrNull(action.index) ?: return
                scope.launch {
                    // If inventory no longer finds the product, a ProductLite is built from the
                    // line's own fields so the line can still be edited.
                    val product = inventory.findProductLite(line.productId)
                        ?: ProductLite(line.productId, line.productName, line.sku.orEmpty(), null, line.baseUnit, false)
                    // selectProduct sets the base unit and the last paid cost. The copy then
                    // restores the line's own unit, quantity and cost, so editing starts from what
                    // was saved.
                    val entry = selectProduct(EntryDraft(editingIndex = action.index), product).copy(
                        unit = line.unit,
                        quantity = MoneyFormatter.formatCompact(line.expectedQuantity),
                        cost = MoneyFormatter.formatCentsTrimmed(line.unitCostCents),
                    )
                    // This is set when the coroutine finishes, replacing whatever selectedDraft
                    // holds at that moment.
                    mutableState.update { it.copy(selectedDraft = entry) }
                }
            }
            is PurchaseAction.RemoveItem -> updateDraft { d -> d.copy(items = d.items.filterIndexed { i, _ -> i != action.index }) }
            is PurchaseAction.ProductSelected -> scope.launch {
                // Reusing the current entry keeps its query, matches and editingIndex. Without
                // one, a new line is started.
                val entry = mutableState.value.selectedDraft ?: EntryDraft()
                val selected = selectProduct(entry, action.product)
                mutableState.update { it.copy(selectedDraft = selected) }
            }
            is PurchaseAction.UnitChanged -> updateEntry { e ->
                val last = e.product?.let { purchases.lastUnitCost(it.id, action.unit) }
                // A last paid cost recorded for the new unit replaces the typed cost. When there
                // is none, the typed cost stays.
                e.copy(unit = action.unit, lastPaidCents = last, cost = last?.let(MoneyFormatter::formatCentsTrimmed) ?: e.cost)
            }
            is PurchaseAction.QuantityChanged -> updateEntry { it.copy(quantity = action.value) }
            is PurchaseAction.CostChanged -> updateEntry { it.copy(cost = action.value) }
            // The product, unit, quantity and cost are cleared, but editingIndex, query and
            // matches stay so the picker list shows again.
            PurchaseAction.ClearSelection -> updateEntry { EntryDraft(editingIndex = it.editingIndex, query = it.query, matches = it.matches) }
            PurchaseAction.Close -> close()
            PurchaseAction.Dismiss -> dismiss()
            PurchaseAction.ConfirmPurchase -> confirmPurchase()
            is PurchaseAction.ItemQuantityChanged -> mutableState.update { s ->
                s.copy(receiptDraft = s.receiptDraft?.let { it.copy(quantities = it.quantities + (action.purchaseItemId to action.value)) })
            }
            PurchaseAction.SubmitReceipt -> submitReceipt()
            is PurchaseAction.OpenSupplierForm -> mutableState.update {
                // A null supplier opens an empty form. Otherwise, null optional fields become "".
                val s = action.supplier
                it.copy(
                    supplierDraft = if (s == null) SupplierDraft() else SupplierDraft(
                        s.id, s.name, s.rfc.orEmpty(), s.phone.orEmpty(), s.email.orEmpty(),
                        s.address.orEmpty(), s.contactName.orEmpty(), s.notes.orEmpty(),
                    ),
                )
            }
            is PurchaseAction.FieldChanged -> mutableState.update { s ->
                val d = s.supplierDraft ?: return@update s
                s.copy(
                    supplierDraft = when (action.field) {
                        SupplierField.NAME -> d.copy(name = action.value)
                        SupplierField.RFC -> d.copy(rfc = action.value)
                        SupplierField.PHONE -> d.copy(phone = action.value)
                        SupplierField.EMAIL -> d.copy(email = action.value)
                        SupplierField.ADDRESS -> d.copy(address = action.value)
                        SupplierField.CONTACT -> d.copy(contact = action.value)
                        SupplierField.NOTES -> d.copy(notes = action.value)
                    },
                )
            }
            PurchaseAction.Save -> saveSupplier()
            PurchaseAction.Back -> mutableState.update { it.copy(supplierDraft = null) }
        }
    }

    /**
     * The filter and search are read once before launching, so changes made while a load runs
     * apply only to the next load.
     */
    private fun loadPage(page: Int) {
        val s = mutableState.value
        val status = s.statusFilter.takeIf { it != PurchaseStatusFilter.ALL }?.name
        // A blank search is sent as null, meaning no text filter.
        val search = s.searchQuery.takeIf { it.isNotBlank() }
        // isLoading is set at once, before the coroutine starts, and cleared on both success and
        // failure.
        mutableState.update { it.copy(isLoading = true) }
        scope.launch {
            runCatching {
                val total = purchases.findPurchases(search, null, status)
                // Ceiling division: 45 rows give (45 + 19) / 20 = 3 pages, and 0 rows give 0
                // pages.
                val pages = ((total + PAGE_SIZE - 1) / PAGE_SIZE).toInt()
                // This clamps the requested page. Page 5 with 3 pages becomes 2. With 0 pages the
                // upper bound is 0, so the page stays 0.
                val current = page.coerceIn(0, (pages - 1).coerceAtLeast(0))
                // The offset is current × PAGE_SIZE, so page 2 starts at row 40.
                val rows = purchases.listPurchases(search, null, status, PAGE_SIZE, current * PAGE_SIZE)
                mutableState.update {
                    it.copy(
                        purchases = rows, totalCount = total, totalPages = pages, currentPage = current,
                        isLoading = false, suppliers = supplierRepository.listActiveSuppliers(),
                    )
                }
            }.onFailure { e -> mutableState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    /**
     * This reads on the caller's thread. An unknown id does nothing.
     */
    private fun openPurchase(id: String, screen: Screen) {
        val dto = purchases.getPurchase(id) ?: return
        mutableState.update {
            it.copy(
                screen = screen, purchase = dto, error = null,
                receiptDraft = if (screen == Screen.RECEIPT) ReceiptDraft(dto) else null,
            )
        }
    }

    /**
     * A no-op when no purchase form is open, so draft actions are ignored outside the form.
     */
    private fun updateDraft(change: (PurchaseDraft) -> PurchaseDraft) =
        mutableState.update { s -> s.copy(draft = s.draft?.let(change)) }

    /**
     * A no-op when no line is being captured.
     */
    private fun updateEntry(change: (EntryDraft) -> EntryDraft) =
        mutableState.update { s -> s.copy(selectedDraft = s.selectedDraft?.let(change)) }

    private fun searchProducts(entry: EntryDraft) {
        // The entry is stored right away so the field shows the new query before the results
        // arrive.
        mutableState.update { it.copy(selectedDraft = entry) }
        scope.launch {
            // A blank query clears the matches without calling inventory. Other queries are sent
            // trimmed.
            val found = if (entry.query.isBlank()) emptyList() else inventory.searchProducts(entry.query.trim())
            // Results apply only if the query is still the same. For example, results for "ca"
            // that arrive after "caf" was typed are dropped.
            updateEntry { e -> if (e.query == entry.query) e.copy(matches = found) else e }
        }
    }

    /** The product with its units, sale price, tiers and last paid cost, in its base unit. */
    private suspend fun selectProduct(entry: EntryDraft, product: ProductLite): EntryDraft {
        // This looks up the last paid cost in the base unit, because the entry starts on the base
        // unit.
        val last = purchases.lastUnitCost(product.id, product.baseUnit)
        // Price tiers come from the local cached table rather than from inventory.
        val tiers = database.cachedPriceTierQueries.selectByProduct(product.id).executeAsList()
            .map { PriceTierDto(it.id, it.min_quantity, it.max_quantity, it.price_per_unit) }
        // The cost is prefilled with the last paid cost when there is one. Otherwise it keeps what
        // was already typed.
        return entry.copy(
            product = product,
            units = inventory.loadProduct(product.id, product.baseUnit),
            unit = product.baseUnit,
            priceCents = purchases.salePriceCents(product.id),
            lastPaidCents = last,
            cost = last?.let(MoneyFormatter::formatCentsTrimmed) ?: entry.cost,
            tiers = tiers,
        )
    }

    /** Confirms the line being captured into the purchase, or closes the purchase form. */
    private fun close() {
        val s = mutableState.value
        val entry = s.selectedDraft
        if (entry != null) {
            // toInput is null for an incomplete line. That line is then dropped, but the capture
            // still closes.
            val input = entry.toInput()
            mutableState.update { st ->
                st.copy(
                    selectedDraft = null,
                    draft = st.draft?.let { d ->
                        when {
                            input == null -> d
                            // Editing replaces the line at its index in place. New lines are
                            // appended.
                            entry.editingIndex != null -> d.copy(items = d.items.mapIndexed { i, l -> if (i == entry.editingIndex) input else l })
                            else -> d.copy(items = d.items + input)
                        }
                    },
                )
            }
            // Returning here keeps the purchase form open after a line is confirmed.
            return
        }
        // With no line in capture, Close leaves the form and discards the unsaved draft.
        mutableState.update { it.copy(screen = Screen.LIST, draft = null, error = null) }
    }

    /** Drops the line being captured, or leaves the reception. */
    private fun dismiss() {
        val s = mutableState.value
        when {
            // A line being captured is dismissed first, before the screen itself is considered.
            s.selectedDraft != null -> mutableState.update { it.copy(selectedDraft = null) }
            // Leaving the receipt goes back to the detail when a purchase is loaded, or to the
            // list otherwise. Other screens ignore Dismiss.
            s.screen == Screen.RECEIPT -> mutableState.update {
                it.copy(screen = if (it.purchase != null) Screen.DETAIL else Screen.LIST, receiptDraft = null)
            }
        }
    }

    private fun confirmPurchase() {
        val d = mutableState.value.draft ?: return
        // The supplier must be in the loaded list of active suppliers. Its name is sent together
        // with its id.
        val supplier = mutableState.value.suppliers.firstOrNull { it.id == d.supplierId }
        if (supplier == null) {
            mutableState.update { it.copy(error = "Selecciona un proveedor") }
            return
        }
        // isSaving is set before the write and reset only on error. On success the whole draft is
        // cleared.
        updateDraft { it.copy(isSaving = true) }
        write(if (d.purchaseId == null) "Compra registrada" else "Compra actualizada", onError = { updateDraft { it.copy(isSaving = false) } }) { session ->
            val saved = if (d.purchaseId == null) {
                // The invoice folio and date are trimmed. Lines are sent exactly as captured.
                purchases.createPurchase(session, supplier.id, supplier.name, d.invoiceFolio.trim(), d.purchaseDate.trim(), d.items)
            } else {
                purchases.updatePurchase(session, d.purchaseId, supplier.id, supplier.name, d.invoiceFolio.trim(), d.purchaseDate.trim(), d.items)
            }
            // The saved purchase is re-read so the detail shows stored values. If the read fails,
            // the returned object is used.
            mutableState.update { it.copy(screen = Screen.DETAIL, draft = null, purchase = purchases.getPurchase(saved.id) ?: saved) }
            loadPage(mutableState.value.currentPage)
        }
    }

    private fun submitReceipt() {
        val r = mutableState.value.receiptDraft ?: return
        // Text that doesn't parse is left out. This method does not check amounts against what is
        // pending. ReceiptDraft.isValid holds that rule: at least one positive quantity and none
        // above expected minus received. It allows 0.0001 of slack for floating-point error and
        // counts blank text as 0.
        val quantities = r.quantities.mapNotNull { (id, v) -> v.trim().toDoubleOrNull()?.let { id to it } }.toMap()
        // isSaving is set before the write starts.
        mutableState.update { it.copy(receiptDraft = r.copy(isSaving = true)) }
        // On failure the original draft is put back, with isSaving false and the typed quantities
        // kept.
        write("Recepción registrada", onError = { mutableState.update { it.copy(receiptDraft = r) } }) { session ->
            purchases.receiveItems(session, r.purchase.id, quantities)
            // After receiving, the purchase is re-read so the detail shows the updated received
            // quantities.
            mutableState.update { it.copy(screen = Screen.DETAIL, receiptDraft = null, purchase = purchases.getPurchase(r.purchase.id)) }
            loadPage(mutableState.value.currentPage)
        }
    }

    private fun saveSupplier() {
        val d = mutableState.value.supplierDraft ?: return
        // The supplier is always saved as active. Fields are sent without trimming.
        write("Proveedor guardado") { session ->
            supplierRepository.saveSupplier(
                session, d.id, d.name, d.rfc, d.phone, d.email, d.address, d.contact, d.notes, isActive = true,
            )
            // Refreshing the suppliers lets a newly saved one be picked in the purchase form at
            // once.
            mutableState.update { it.copy(supplierDraft = null, suppliers = supplierRepository.listActiveSuppliers()) }
        }
    }

    /** Runs a write with the signed-in session; a failure becomes the error message. */
    private fun write(done: String, onError: () -> Unit = {}, block: suspend (InventorySession) -> Unit) {
        // The session is resolved synchronously before launching. Without it, the block never
        // runs.
        val session = session()
        if (session == null) {
            mutableState.update { it.copy(error = "Inicia sesión para registrar compras") }
            // onError runs even here, so any isSaving flag set before the call is reset.
            onError()
            return
        }
        scope.launch {
            // The success message is set only after the block completes without throwing.
            runCatching { block(session) }
                .onSuccess { mutableState.update { it.copy(message = done, error = null) } }
                .onFailure { e ->
                    onError()
                    mutableState.update { it.copy(error = e.message ?: "No se pudo guardar") }
                }
        }
    }

    /** Tenant and user of the signed-in session; this register's code stands for the register. */
    private fun session(): InventorySession? {
        // No current tenant gives no session, so every write is refused.
        val tenantId = database.tenantQueries.selectCurrent().executeAsOneOrNull()?.id ?: return null
        // A missing auth token gives an empty user id rather than null, so the session is still
        // built.
        val userId = database.authTokenQueries.selectCurrent().executeAsOneOrNull()?.user_id.orEmpty()
        return InventorySession(tenantId, tenantId, DeviceCode.codeFor(database), userId)
    }

    private companion object {
        /**
         * Rows per list page, used both for the page count and for the offset.
         */
        const val PAGE_SIZE = 20
    }
}
