/*
 * Holds the customer screen's state and runs the repository calls for listing and searching
 * customers, the create/edit form, the detail view with its paged sales history, and toggling a
 * customer active. Every intent enters through dispatch. Some intents only rewrite the single
 * state snapshot; others launch coroutines in the caller's scope that write their results back
 * into it. One-shot messages go out through a buffered channel that is exposed as effects. Start
 * should come first, because it sets the tenant id used by the list, search, save and toggle
 * calls. Before applying an async result, the code checks it against the current state (search
 * generation, detail customer id), so a stale response cannot overwrite a newer one.
 */
package com.brarolia.pos.customer.model

import com.brarolia.pos.customer.CustomerAggregates
import com.brarolia.pos.customer.CustomerRepository
import com.brarolia.pos.customer.SaleSummary
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.data.sync.ChangeWatcher
import com.brarolia.pos.shared.api.dto.CustomerDto
import com.brarolia.pos.shared.api.util.PhoneNormalizer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * State holder for the customer screen, backed by [CustomerRepository].
 *
 * Owns plain [CoroutineScope]/[MutableStateFlow]. The caller provides the
 * [scope]; cancelling it stops any in-flight debounced search / save.
 *
 * Reacciona a cambios remotos vía [ChangeWatcher]: al llegar un evento con
 * [ReportType.CUSTOMERS] se re-consulta la lista.
 *
 * El detalle muestra el historial de ventas del cliente paginado de 20 en 20
 * ("ver más"), un fetch por página.
 */
class CustomerViewModel(
    private val repository: CustomerRepository,
    private val scope: CoroutineScope,
    /** Flujo de eventos remotos, recolectado vía [ChangeWatcher]. */
    source: Flow<ReportType> = emptyFlow(),
) {
    /**
     * The watcher is only subscribed in Intent.Start, and each Start calls watch again with the
     * same re-search callback.
     */
    private val syncer = ChangeWatcher(source, scope)

    /**
     * The state is replaced as a whole by updateState, and every change is a copy of the previous
     * snapshot.
     */
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    // One-shot effects para la UI (guardado, error, selección).
    private val events = Channel<Effect>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each effect to a single collector. Effects are sent with trySend, so if
     * the buffer is full the send fails instead of suspending.
     */
    val effects: Flow<Effect> = events.receiveAsFlow()

    /** Pending debounced search job, cancelled by the next search. */
    private var searchJob: Job? = null
    /**
     * search increments this counter on every call, and a result is applied only if its number is
     * still the latest.
     */
    private val searchGeneration = AtomicInteger()

    /** Dispatches an [Intent] to mutate state or trigger side effects. */
    fun dispatch(event: Intent) {
        when (event) {
            is Intent.Start -> {
                // The tenant is set before search("") runs, so the first listing already uses the
                // new tenant.
                updateState { it.copy(tenantId = event.tenantId) }
                search("")
                // Cambios remotos de CUSTOMERS → re-consultar con el query vigente.
                syncer.watch(arrayOf(ReportType.CUSTOMERS)) { search(mutableState.value.query) }
            }
            is Intent.Search -> {
                updateState { it.copy(query = event.query) }
                // The query is stored at once so the field shows the input, but each keystroke
                // cancels the pending search. If "a", "ab" and "abc" arrive within 250 ms, only
                // "abc" is queried.
                searchJob?.cancel()
                searchJob = scope.launch {
                    // delay is cancellable, so a cancel during the debounce window stops the
                    // search from ever starting.
                    delay(SEARCH_DEBOUNCE_MS)
                    search(event.query)
                }
            }
            is Intent.OpenForm -> updateState { it.fillForm(event.customer).copy(conflict = null) }
            is Intent.OpenDetail -> loadDetail(event.customer)
            Intent.CloseForm -> updateState { it.copy(form = null, conflict = null) }
            Intent.CloseDetail -> updateState { it.copy(detail = null) }
            Intent.DismissConflict -> updateState { it.copy(conflict = null) }
            Intent.DismissError -> updateState { it.copy(error = null) }
            // This does nothing unless a conflict is pending. Otherwise it closes both the form
            // and the conflict, then emits the selection and opens the existing customer's detail.
            Intent.ConfirmUseExisting -> mutableState.value.conflict?.let { existing ->
                updateState { it.copy(conflict = null, form = null) }
                // El teléfono ya existe → se selecciona el cliente existente
                // y se abre su detalle.
                events.trySend(Effect.SelectExisting(existing))
                loadDetail(existing)
            }
            is Intent.UpdateName -> updateForm { it.copy(name = event.value) }
            is Intent.UpdatePhone -> updateForm { it.copy(phone = event.value) }
            is Intent.UpdateEmail -> updateForm { it.copy(email = event.value) }
            is Intent.UpdateNotes -> updateForm { it.copy(notes = event.value) }
            Intent.Submit -> submit()
            is Intent.ToggleActive -> toggleActive(event.id, event.active)
            Intent.LoadMoreSales -> loadMoreSales()
        }
    }

    // ── Form construction ───────────────────────────────────────────────────

    private fun State.fillForm(customer: CustomerDto?): State = copy(
        form = customer?.let {
            // A null customer gives an empty form with id null and isActive true, so submitting it
            // registers a new customer.
            FormState(
                id = it.id,
                name = it.name,
                phone = it.phone.orEmpty(),
                email = it.email.orEmpty(),
                notes = it.notes.orEmpty(),
                isActive = it.isActive,
            )
        } ?: FormState(),
    )

    /**
     * Field edits are ignored while no form is open.
     */
    private inline fun updateForm(transform: (FormState) -> FormState) = updateState {
        it.copy(form = it.form?.let(transform))
    }

    /**
     * This reads the current value and writes the transformed one. Unlike MutableStateFlow.update,
     * it does no compare-and-set retry.
     */
    private inline fun updateState(transform: (State) -> State) {
        mutableState.value = transform(mutableState.value)
    }

    // ── Data flow ───────────────────────────────────────────────────────────

    private fun search(query: String) {
        // The tenant is captured when search is called, not when the coroutine runs.
        val tenantId = mutableState.value.tenantId
        // Overlapping searches are not cancelled, but only the latest one sets customers and
        // clears isLoading.
        val generation = searchGeneration.incrementAndGet()
        scope.launch {
            // Every launched search sets isLoading, but only the latest one clears it. If search 1
            // returns after search 2 has started, generation 1 no longer matches 2, so its list is
            // dropped and loading stays on until search 2 finishes.
            updateState { it.copy(isLoading = true) }
            runCatching {
                // A blank query lists all of the tenant's customers instead of searching.
                if (query.isBlank()) {
                    repository.listCustomers(tenantId)
                } else {
                    repository.searchCustomers(tenantId, query)
                }
            }.onSuccess { list ->
                if (generation == searchGeneration.get()) updateState { it.copy(isLoading = false, customers = list) }
            }.onFailure { e ->
                if (generation == searchGeneration.get()) updateState { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /**
     * The detail opens right away with only the customer: aggregates null, no sales, and
     * canLoadMore at its default of true.
     */
    private fun loadDetail(customer: CustomerDto) {
        updateState {
            it.copy(detail = DetailState(customer = customer))
        }
        scope.launch {
            // If the aggregates call fails, aggregates stays null and the sales are still loaded.
            val aggregates = runCatching { repository.getCustomerAggregates(customer.id) }
                .getOrNull()
            // The first page is read at offset 0. On failure the list is empty, so canLoadMore
            // becomes false.
            val sales = runCatching {
                repository.listSales(customer.id, DETAIL_SALES_PAGE_SIZE, 0)
            }.getOrDefault(emptyList())
            updateState { current ->
                val detail = current.detail ?: return@updateState current
                if (detail.customer.id != customer.id) return@updateState current
                // canLoadMore is true only for a full page. 20 rows gives true and 13 gives false.
                // With exactly 20 sales in total, "ver más" fetches one more page, which comes
                // back empty.
                current.copy(
                    detail = detail.copy(
                        aggregates = aggregates,
                        sales = sales,
                        canLoadMore = sales.size.toLong() == DETAIL_SALES_PAGE_SIZE,
                    ),
                )
            }
        }
    }

    /** "Ver más" paginado: re-consulta con OFFSET = ventas ya cargadas. */
    private fun loadMoreSales() {
        // These guards keep at most one page request in flight and stop paging once a short page
        // has arrived.
        val detail = mutableState.value.detail ?: return
        if (detail.loadingMore || !detail.canLoadMore) return
        // The snapshot taken above is written back with loadingMore set. The request below also
        // uses that snapshot's customer and sales count.
        updateState { it.copy(detail = detail.copy(loadingMore = true)) }
        scope.launch {
            val result = runCatching {
                // The offset is the number of sales already loaded. After two pages it is 40,
                // which fetches the third page.
                repository.listSales(detail.customer.id, DETAIL_SALES_PAGE_SIZE, detail.sales.size.toLong())
            }
            updateState { current ->
                val latest = current.detail ?: return@updateState current
                if (latest.customer.id != detail.customer.id) return@updateState current
                // On failure the loaded sales are kept, loadingMore is cleared and the error is
                // set. canLoadMore is left unchanged, so the user can try again.
                val more = result.getOrElse { e ->
                    return@updateState current.copy(detail = latest.copy(loadingMore = false), error = e.message)
                }
                current.copy(
                    detail = latest.copy(
                        sales = latest.sales + more,
                        loadingMore = false,
                        canLoadMore = more.size.toLong() == DETAIL_SALES_PAGE_SIZE,
                    ),
                )
            }
        }
    }

    private fun submit() {
        // With no form open, or a save already running, submit does nothing.
        val form = mutableState.value.form ?: return
        if (form.submitting) return
        val tenantId = mutableState.value.tenantId
        // Name and email are saved trimmed, while phone and notes are saved exactly as typed.
        val name = form.name.trim()
        val email = form.email.trim()

        if (name.isEmpty()) {
            events.trySend(Effect.ShowError("El nombre es obligatorio"))
            return
        }
        // Email needs only to contain "@", and an empty email is accepted.
        // FormState.isEmailInvalid applies the same rule for the UI.
        if (email.isNotEmpty() && !email.contains("@")) {
            events.trySend(Effect.ShowError("El correo no es válido"))
            return
        }

        // submitting stays true until the coroutine ends, so a second Submit is ignored meanwhile.
        updateState { it.copy(form = form.copy(submitting = true)) }
        scope.launch {
            try {
                // Un teléfono ya registrado bloquea el guardado y deja al
                // cliente existente como conflicto.
                val normalized = PhoneNormalizer.normalize(form.phone)
                // The normalized phone is used only for the duplicate lookup, and the raw
                // form.phone is what gets saved. When normalize returns null, the check is
                // skipped.
                if (normalized != null) {
                    val duplicate = repository.findByPhone(tenantId, normalized, form.id)
                    if (duplicate != null) {
                        updateState {
                            it.copy(
                                form = form.copy(submitting = false),
                                conflict = duplicate,
                            )
                        }
                        // The form stays open with submitting cleared, and the duplicate waits as
                        // the conflict until ConfirmUseExisting or DismissConflict.
                        return@launch
                    }
                }

                // id is null for a new customer and set when editing. hasId chooses which success
                // message is shown.
                repository.updateCustomer(
                    tenantId = tenantId,
                    id = form.id,
                    name = name,
                    phone = form.phone,
                    email = email,
                    notes = form.notes,
                    isActive = form.isActive,
                )
                // Only a successful save closes the form and any conflict, then it refreshes the
                // list with the current query.
                updateState { it.copy(form = null, conflict = null) }
                events.trySend(
                    Effect.Saved(if (form.hasId) "Cliente actualizado" else "Cliente registrado"),
                )
                // Re-consultar con el query vigente.
                search(mutableState.value.query)
            } catch (e: Exception) {
                // On failure the form is kept editable with submitting cleared. The error goes
                // both into state and out as a ShowError effect.
                updateState { it.copy(form = form.copy(submitting = false), error = e.message) }
                events.trySend(Effect.ShowError("No se pudo guardar: ${e.message}"))
            }
        }
    }

    /**
     * This has no in-flight guard. Each success emits a message and re-runs the search with the
     * current query.
     */
    private fun toggleActive(id: String, active: Boolean) {
        scope.launch {
            // The tenant is read when the coroutine runs, not when the intent was dispatched.
            runCatching { repository.setActive(mutableState.value.tenantId, id, active) }
                .onSuccess {
                    events.trySend(
                        Effect.Saved(if (active) "Cliente activado" else "Cliente desactivado"),
                    )
                    // Re-consultar con el query vigente.
                    search(mutableState.value.query)
                }
                .onFailure { e ->
                    events.trySend(Effect.ShowError("No se pudo actualizar: ${e.message}"))
                }
        }
    }

    // ── Models ──────────────────────────────────────────────────────────────

    data class FormState(
        val id: String? = null,
        val name: String = "",
        val phone: String = "",
        val email: String = "",
        val notes: String = "",
        val isActive: Boolean = true,
        val submitting: Boolean = false,
    ) {
        val hasId: Boolean get() = id != null
        val isEmailInvalid: Boolean get() = email.isNotBlank() && !email.contains("@")
        /**
         * canSubmit mirrors submit's own checks so the UI can disable the button. submit still
         * re-validates on its own.
         */
        val canSubmit: Boolean get() = name.isNotBlank() && !isEmailInvalid && !submitting
    }

    /** Estado del detalle: cliente + agregados + historial paginado. */
    data class DetailState(
        val customer: CustomerDto,
        val aggregates: CustomerAggregates? = null,
        val sales: List<SaleSummary> = emptyList(),
        val loadingMore: Boolean = false,
        val canLoadMore: Boolean = true,
    )

    /**
     * This is the single screen snapshot. form, conflict, detail and error are null when not
     * shown.
     */
    data class State(
        val tenantId: String = "",
        val isLoading: Boolean = false,
        val query: String = "",
        val customers: List<CustomerDto> = emptyList(),
        val form: FormState? = null,
        val conflict: CustomerDto? = null,
        val detail: DetailState? = null,
        val error: String? = null,
    )

    /**
     * These are all the inputs dispatch handles. Some only rewrite state, while others start
     * repository calls.
     */
    sealed interface Intent {
        data class Start(val tenantId: String) : Intent
        data class Search(val query: String) : Intent
        data class OpenForm(val customer: CustomerDto?) : Intent
        data class OpenDetail(val customer: CustomerDto) : Intent
        data object CloseForm : Intent
        data object CloseDetail : Intent
        data object DismissConflict : Intent
        data object DismissError : Intent
        data object ConfirmUseExisting : Intent
        data class UpdateName(val value: String) : Intent
        data class UpdatePhone(val value: String) : Intent
        data class UpdateEmail(val value: String) : Intent
        data class UpdateNotes(val value: String) : Intent
        data object Submit : Intent
        data class ToggleActive(val id: String, val active: Boolean) : Intent
        data object LoadMoreSales : Intent
    }

    /**
     * These are one-shot UI messages, each delivered once through effects.
     */
    sealed interface Effect {
        data class Saved(val message: String) : Effect
        data class ShowError(val message: String) : Effect
        /** Selección del cliente existente con el mismo teléfono. */
        data class SelectExisting(val customer: CustomerDto) : Effect
    }

    companion object {
        /**
         * This is the debounce delay, in milliseconds, between the last Search intent and the
         * repository query.
         */
        private const val SEARCH_DEBOUNCE_MS = 250L
        /**
         * This is a Long because it is passed as the page limit to listSales and compared with
         * sales.size.toLong() to set canLoadMore.
         */
        private const val DETAIL_SALES_PAGE_SIZE = 20L
    }
}
