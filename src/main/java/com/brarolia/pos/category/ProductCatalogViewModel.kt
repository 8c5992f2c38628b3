/*
 * Turns ProductAction values into repository calls, publishing the product list through a state
 * flow and one-shot results (messages, loaded items, downloads, import previews and results)
 * through a channel read as a flow. Each list load stores its query in currentQuery, so successful
 * create, update, delete and import confirmation can repeat it through reloadCurrent. The same
 * reload runs when catalogSync reports changes. Each new load cancels the previous load job, and
 * ensureActive checks stop a superseded load from writing state. The companion builds export file
 * names from a format and an optional name.
 */
package com.brarolia.pos.category

import com.brarolia.pos.catalog.cache.CatalogApi
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.data.sync.ChangeWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * ViewModel for the product catalog screen.
 *
 * Manages product list state, CRUD operations, price tiers, and CSV import workflow.
 */
class ProductCatalogViewModel(
    private val repository: CatalogApi,
    private val scope: CoroutineScope,
    private val pageSizeProvider: () -> Int = { 100 },
    eventSource: Flow<ReportType> = emptyFlow(),
) {
    // Starts as Loading until the first load finishes, then is replaced as a whole by ProductList
    // or Error.
    private val _state = MutableStateFlow<ProductListState>(ProductListState.Loading)
    val state: StateFlow<ProductListState> = _state.asStateFlow()

    // Effects are sent with trySend, so senders never suspend; receiveAsFlow hands each effect to
    // one collector only.
    private val eventChannel = Channel<ProductEffect>(Channel.BUFFERED)
    val events: Flow<ProductEffect> = eventChannel.receiveAsFlow()

    // Last requested query; reloadCurrent reads it when it runs, so it repeats whichever query was
    // set most recently.
    private var currentQuery = ListQuery()

    private var loadJob: Job? = null

    // Built with the event source and scope; loadProducts registers reloadCurrent with it for
    // CATALOG and INVENTORY_LOTS kinds.
    private val catalogSync = ChangeWatcher(
        source = eventSource,
        scope = scope,
    )

    // Defaults describe the first page with no search or category filter and ACTIVE status.
    private data class ListQuery(
        val page: Int = 0,
        val search: String? = null,
        val categoryId: String? = null,
        val status: ProductStatus = ProductStatus.ACTIVE,
    )

    // LoadProducts runs synchronously up to launching its job; every other action launches its own
    // coroutine in scope, so concurrent actions can finish in any order.
    fun dispatch(action: ProductAction) {
        when (action) {
            is ProductAction.LoadProducts -> loadProducts(
                action.page,
                action.search,
                action.categoryId,
                action.status,
            )
            is ProductAction.CreateProduct -> scope.launch {
                repository.createProduct(action.request)
                    .onSuccess {
                        // Success and DismissDialog are queued before the reload starts, so the
                        // dialog closes without waiting for the refreshed list.
                        eventChannel.trySend(ProductEffect.ShowSuccess("Producto creado exitosamente"))
                        eventChannel.trySend(ProductEffect.DismissDialog)
                        reloadCurrent()
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al crear producto"))
                    }
            }
            is ProductAction.UpdateProduct -> scope.launch {
                repository.updateProduct(action.id, action.request)
                    .onSuccess {
                        eventChannel.trySend(ProductEffect.ShowSuccess("Producto actualizado"))
                        eventChannel.trySend(ProductEffect.DismissDialog)
                        reloadCurrent()
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al actualizar producto"))
                    }
            }
            is ProductAction.DeleteProduct -> scope.launch {
                repository.deleteProduct(action.id)
                    .onSuccess {
                        // Deletion queues no DismissDialog, unlike create and update.
                        eventChannel.trySend(ProductEffect.ShowSuccess("Producto desactivado"))
                        reloadCurrent()
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al desactivar producto"))
                    }
            }
            is ProductAction.LoadProductForEdit -> scope.launch {
                repository.getProduct(action.id)
                    .onSuccess { product ->
                        eventChannel.trySend(ProductEffect.ProductLoaded(product))
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al cargar producto"))
                    }
            }
            is ProductAction.LoadPriceTiers -> scope.launch {
                repository.getProductPriceTiers(action.productId)
                    .onSuccess { tiers ->
                        eventChannel.trySend(ProductEffect.PriceTiersLoaded(tiers))
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al cargar tramos"))
                    }
            }
            is ProductAction.ExportCatalog -> scope.launch {
                // action.format becomes the extension; for example, categoryName " Bebidas & Jugos
                // " trims to "Bebidas & Jugos", the space and '&' become '_', and the name is
                // "enaro_catalogo_Bebidas___Jugos.csv" when format is "csv".
                repository.exportProductsCsv(action.categoryId)
                    .onSuccess { bytes ->
                        val schemaName = buildSchemaName(action.format, action.categoryName)
                        eventChannel.trySend(ProductEffect.DownloadFile(bytes, schemaName))
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al exportar"))
                    }
            }
            is ProductAction.DownloadTemplate -> scope.launch {
                // The template always downloads under the same fixed file name, whatever filters
                // are active.
                repository.getContentionTemplate()
                    .onSuccess { csvContent ->
                        eventChannel.trySend(
                            ProductEffect.DownloadFile(
                                csvContent,
                                "enaro_plantilla_productos.csv",
                            ),
                        )
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al descargar plantilla"))
                    }
            }
            is ProductAction.SavePriceTiers -> scope.launch {
                // Saving tiers sends PriceTiersSaved before the success message and does not
                // reload the product list.
                repository.replaceTiers(action.productId, action.tiers)
                    .onSuccess { saved ->
                        eventChannel.trySend(ProductEffect.PriceTiersSaved(saved))
                        eventChannel.trySend(ProductEffect.ShowSuccess("Tramos de precio guardados"))
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al guardar tramos"))
                    }
            }
            is ProductAction.ValidateImport -> scope.launch {
                // First import step: the file is validated as a PRODUCT import and only previewed;
                // ConfirmImport later applies it by importJobId.
                repository.importCatalog(action.fileBytes, "PRODUCT")
                    .onSuccess { validation ->
                        eventChannel.trySend(ProductEffect.ShowImportPreview(validation))
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al validar archivo"))
                    }
            }
            is ProductAction.ConfirmImport -> scope.launch {
                repository.confirmImport(action.importJobId)
                    .onSuccess { result ->
                        eventChannel.trySend(ProductEffect.ShowImportResult(result))
                        reloadCurrent()
                    }
                    .onFailure { e ->
                        eventChannel.trySend(ProductEffect.ShowError(e.message ?: "Error al importar"))
                    }
            }
        }
    }

    // Records the query, shows Loading when needed, and replaces any running load with a new one
    // for this query.
    private fun loadProducts(page: Int, search: String?, categoryId: String?, status: ProductStatus) {
        currentQuery = ListQuery(page, search, categoryId, status)
        // Registration happens on every load call.
        catalogSync.watch(kinds = arrayOf(ReportType.CATALOG, ReportType.INVENTORY_LOTS)) {
            reloadCurrent()
        }
        // A list already on screen stays visible during reloads; Loading replaces only Loading or
        // Error.
        if (_state.value !is ProductListState.ProductList) {
            _state.value = ProductListState.Loading
        }
        // Cancelling the earlier job means a slow older response cannot overwrite this one.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Page size is fixed at 20; pageSizeProvider only feeds planLimit.
            repository.listProducts(
                page = page,
                size = 20,
                search = search,
                categoryId = categoryId,
                active = status.isActiveFilter(),
            )
                .onSuccess { pageResponse ->
                    ensureActive()
                    // Reload the last page when the requested page is beyond the end.
                    val lastValidPage = pageResponse.totalPages - 1
                    // Example: page 5 with totalPages 3 gives lastValidPage 2 and reloads page 2.
                    // With totalPages 0 the requested page is kept and an empty list is shown.
                    if (pageResponse.totalPages > 0 && page > lastValidPage) {
                        loadProducts(
                            page = lastValidPage,
                            search = search,
                            categoryId = categoryId,
                            status = status,
                        )
                        // The nested call set loadJob to a new job and cancelled this one, so
                        // returning here keeps this job from writing a stale state.
                        return@onSuccess
                    }
                    // If the count request fails, the page's totalElements is used as activeCount,
                    // so both counts match.
                    val totalElements = repository.getCatalogCount()
                        .getOrElse { pageResponse.totalElements }
                    // Checked again because the count request suspends, and a newer load may have
                    // cancelled this job meanwhile.
                    ensureActive()
                    _state.value = ProductListState.ProductList(
                        products = pageResponse.content,
                        totalCount = pageResponse.totalElements,
                        activeCount = totalElements,
                        planLimit = pageSizeProvider(),
                        page = pageResponse.page,
                        totalPages = pageResponse.totalPages,
                    )
                }
                .onFailure { e ->
                    ensureActive()
                    // A failure replaces any list on screen with the Error state.
                    _state.value = ProductListState.Error(e.message ?: "Error al cargar productos")
                }
        }
    }

    // Copies currentQuery first, because loadProducts overwrites it, for example with the clamped
    // page.
    private fun reloadCurrent() {
        val query = currentQuery
        loadProducts(query.page, query.search, query.categoryId, query.status)
    }

    companion object ProductSchemaNames {
        /**
         * Builds the export file name.
         *
         * Non-alphanumeric characters of the trimmed [storeName] become '_' and leading and
         * trailing '_' are removed; the result goes between "enaro_catalogo_" and ".[tableName]".
         * Without a usable name, "enaro_catalogo.[tableName]" is returned.
         */
        fun buildSchemaName(tableName: String, storeName: String?): String {
            // isLetterOrDigit is Unicode-aware, so accented letters are kept; a name such as "__"
            // or "  " becomes empty, turns into null, and yields "enaro_catalogo.csv" for format
            // "csv".
            val slug = storeName
                ?.trim()
                ?.map { c -> if (c.isLetterOrDigit()) c else '_' }
                ?.joinToString("")
                ?.trim('_')
                ?.takeIf { it.isNotEmpty() }
            return if (slug == null) {
                "enaro_catalogo.$tableName"
            } else {
                "enaro_catalogo_$slug.$tableName"
            }
        }
    }
}
