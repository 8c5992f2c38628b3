/*
 * Holds the sales report state: the screen sends ReportStateHolder actions to dispatch, which
 * updates one MutableStateFlow of ExportParams and, for filter changes, reloads every tab through
 * SalesReportService on the injected scope. Nothing loads until a ReportLoader action sets
 * ownUserId. After that, each reload bumps a generation counter so results from older requests are
 * dropped. Products come in pages of 50 that LoadMore appends, while the other tabs load in full.
 * Export builds a ReportDocument for the selected tab and delivers it once as an effect on a
 * buffered channel.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports.SalesReportFilters
import com.brarolia.pos.reports.SalesReportService
import com.brarolia.pos.reports.SalesTrendPeriod
import com.brarolia.pos.shared.api.dto.SalesByCategoryRowDto
import com.brarolia.pos.shared.api.dto.SalesByProductRowDto
import com.brarolia.pos.shared.api.dto.SalesByRegisterRowDto
import com.brarolia.pos.shared.api.dto.SalesByUserRowDto
import com.brarolia.pos.shared.api.dto.SalesKpisDto
import com.brarolia.pos.shared.api.dto.SalesTrendRowDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Sales reports: KPIs plus one table per tab (product, user, register, category, trend) over
 * [SalesReportService]. A user without the reports permission sees only their own sales.
 */
class ReportViewModel(
    private val service: SalesReportService,
    private val metaProvider: ReportMetaProvider,
    private val scope: CoroutineScope,
) {
    /**
     * label feeds the export title, as in "Ventas · Por producto", and the lowercased name feeds
     * the file name, as in by_product.
     */
    enum class ReportTab(val label: String, val exportType: ExportFormat = ExportFormat.XLSX) {
        BY_PRODUCT("Por producto"), BY_USER("Por usuario"), BY_REGISTER("Por caja"),
        BY_CATEGORY("Por categoría"), TRENDS("Tendencia"),
    }

    /** The screen state: filters, the loaded rows of every tab and pending messages. */
    data class ExportParams(
        val fromDate: String,
        val toDate: String,
        val categoryId: String? = null,
        val registerId: String? = null,
        val userId: String? = null,
        val ownUserId: String? = null,
        val canFilterByUser: Boolean = false,
        val categories: List<FilterOption> = emptyList(),
        val registers: List<FilterOption> = emptyList(),
        val users: List<FilterOption> = emptyList(),
        val tab: ReportTab = ReportTab.BY_PRODUCT,
        val period: SalesTrendPeriod = SalesTrendPeriod.DAILY,
        val kpis: SalesKpisDto? = null,
        val productRows: List<SalesByProductRowDto> = emptyList(),
        val hasMoreProducts: Boolean = false,
        val userRows: List<SalesByUserRowDto> = emptyList(),
        val registerRows: List<SalesByRegisterRowDto> = emptyList(),
        val categoryRows: List<SalesByCategoryRowDto> = emptyList(),
        val trendRows: List<SalesTrendRowDto> = emptyList(),
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
        val infoMessage: String? = null,
    )

    /**
     * These are the actions the screen sends to dispatch, and each one maps to one branch there.
     */
    sealed interface ReportStateHolder {
        /** Starts the report for [userId]; without [canViewAll] it is limited to that user's sales. */
        data class ReportLoader(val userId: String, val canViewAll: Boolean) : ReportStateHolder
        /**
         * Dates are stored exactly as typed, and reload skips fetching while they are not valid
         * dates.
         */
        data class FromDateChanged(val value: String) : ReportStateHolder
        data class ToDateChanged(val value: String) : ReportStateHolder
        /**
         * A null id clears this filter; the same holds for the register and user selections.
         */
        data class CategorySelected(val id: String?) : ReportStateHolder
        data class RegisterSelected(val id: String?) : ReportStateHolder
        /**
         * dispatch ignores this unless canFilterByUser is true, so a user limited to their own
         * sales cannot change userId.
         */
        data class UserSelected(val id: String?) : ReportStateHolder
        /**
         * Selecting a tab only switches the visible table. Every tab's rows are already loaded, so
         * nothing reloads.
         */
        data class ReportTabSelector(val tab: ReportTab) : ReportStateHolder
        /**
         * Changing the period reloads all tabs, although only the trend call takes the period.
         */
        data class PeriodSelected(val period: SalesTrendPeriod) : ReportStateHolder
        data class Export(val format: ExportFormat) : ReportStateHolder
        data object ClearFilters : ReportStateHolder
        data object LoadMore : ReportStateHolder
        /**
         * ErrorShown and MessageShown clear the pending text once the screen has shown it.
         */
        data object ErrorShown : ReportStateHolder
        data object MessageShown : ReportStateHolder
    }

    /**
     * Outputs kept out of state so each is delivered once instead of being replayed.
     */
    sealed interface Effect {
        /**
         * fileName already carries the extension that matches format.
         */
        data class ExportEffect(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : Effect
    }

    /**
     * Starts with this month's range; ownUserId is null, so reload does nothing yet.
     */
    private val mutableState = MutableStateFlow(defaultRange().let { (from, to) -> ExportParams(from, to) })
    val state: StateFlow<ExportParams> = mutableState.asStateFlow()
    /**
     * With a buffered channel, trySend succeeds without a waiting collector until the buffer is
     * full. receiveAsFlow hands each effect to a single collector.
     */
    private val effects = Channel<Effect>(Channel.BUFFERED)
    val events: Flow<Effect> = effects.receiveAsFlow()
    /**
     * Only reload increments this. Each coroutine keeps the value it started with and writes its
     * result only while that value still matches.
     */
    private var reloadGeneration = 0

    /**
     * The state is read once into s, so every branch copies from the same snapshot. Filter
     * branches go through update, which also reloads.
     */
    fun dispatch(action: ReportStateHolder) {
        val s = mutableState.value
        when (action) {
            is ReportStateHolder.ReportLoader -> {
                // With canViewAll, the existing userId filter is kept. Otherwise userId is pinned
                // to the caller, so ReportLoader("u1", false) sets userId to "u1".
                mutableState.value = s.copy(
                    ownUserId = action.userId,
                    canFilterByUser = action.canViewAll,
                    userId = if (action.canViewAll) s.userId else action.userId,
                )
                // Options and the report both start on scope, and neither waits for the other.
                loadOptions()
                reload()
            }
            is ReportStateHolder.FromDateChanged -> update(s.copy(fromDate = action.value))
            is ReportStateHolder.ToDateChanged -> update(s.copy(toDate = action.value))
            is ReportStateHolder.CategorySelected -> update(s.copy(categoryId = action.id))
            is ReportStateHolder.RegisterSelected -> update(s.copy(registerId = action.id))
            is ReportStateHolder.UserSelected -> if (s.canFilterByUser) update(s.copy(userId = action.id))
            is ReportStateHolder.ReportTabSelector -> mutableState.value = s.copy(tab = action.tab)
            is ReportStateHolder.PeriodSelected -> update(s.copy(period = action.period))
            // Resets the dates to this month and clears category and register. userId goes back to
            // null for users who may see everyone, or to ownUserId otherwise, which keeps the
            // own-sales limit.
            ReportStateHolder.ClearFilters -> defaultRange().let { (from, to) ->
                update(s.copy(fromDate = from, toDate = to, categoryId = null, registerId = null,
                    userId = if (s.canFilterByUser) null else s.ownUserId))
            }
            // LoadMore does not touch the filters and appends only to the product tab.
            ReportStateHolder.LoadMore -> loadMoreProducts()
            ReportStateHolder.ErrorShown -> mutableState.value = s.copy(errorMessage = null)
            ReportStateHolder.MessageShown -> mutableState.value = s.copy(infoMessage = null)
            is ReportStateHolder.Export -> export(action.format)
        }
    }

    /**
     * Every filter change passes through here, so the new state is written before reload reads it.
     */
    private fun update(next: ExportParams) {
        mutableState.value = next
        reload()
    }

    /**
     * The period is not part of the filters; reload passes it separately to the trend call.
     */
    private fun filters(s: ExportParams) = SalesReportFilters(s.fromDate, s.toDate, s.categoryId, s.registerId, s.userId)

    /**
     * On failure nothing is written, so the option lists keep their previous values and no error
     * message is set.
     */
    private fun loadOptions() {
        scope.launch {
            // The three lists are fetched one after another in one runCatching, so a failure in
            // any of them leaves all three unchanged.
            runCatching { Triple(service.getCachedCategories(), service.getRegisters(), service.getActiveUsers()) }
                .onSuccess { (c, r, u) -> mutableState.value = mutableState.value.copy(categories = c, registers = r, users = u) }
        }
    }

    /** Reloads every tab for the current filters; half-typed dates leave the last result on screen. */
    private fun reload() {
        // The filters and period sent to the service come from this snapshot, even if the state
        // changes while loading.
        val s = mutableState.value
        // Nothing loads before ReportLoader names the user.
        if (s.ownUserId == null || !DateRanges.areValidDates(s.fromDate, s.toDate)) return
        val f = filters(s)
        // Taking a new generation makes every in-flight reload and page load stale. If generation
        // 3 is loading and the category changes, generation 4 starts and generation 3's result is
        // thrown away when it arrives.
        val gen = ++reloadGeneration
        // isLoading is set before launching. A discarded stale result does not clear it; only the
        // newest reload does.
        mutableState.value = s.copy(isLoading = true)
        scope.launch {
            runCatching {
                // The first page starts at offset 0. A page of exactly PAGE rows marks more as
                // available: 50 rows give true and 37 give false. With exactly 50 products in
                // total, the next LoadMore gets an empty page and sets the flag to false.
                val products = service.getSalesByProduct(f, PAGE, 0)
                // The other calls run one after another while the copy is built. Any failure
                // aborts the whole result, so the tabs keep their previous rows together.
                mutableState.value.copy(
                    kpis = service.getKpis(f),
                    productRows = products,
                    hasMoreProducts = products.size == PAGE,
                    userRows = service.getSalesByUser(f),
                    registerRows = service.getSalesByRegister(f),
                    categoryRows = service.getSalesByCategory(f),
                    trendRows = service.getSalesTrend(f, s.period),
                    isLoading = false,
                )
            }.onSuccess { if (gen == reloadGeneration) mutableState.value = it }
                .onFailure { if (gen == reloadGeneration) mutableState.value = mutableState.value.copy(isLoading = false, errorMessage = it.message) }
        }
    }

    private fun loadMoreProducts() {
        val s = mutableState.value
        // The generation is captured without incrementing it, so a page load does not make a
        // running reload stale, but any reload started later makes this page stale.
        val gen = reloadGeneration
        // A short last page set hasMoreProducts to false, so nothing more is fetched.
        if (!s.hasMoreProducts) return
        scope.launch {
            // The offset is the number of rows already loaded, so with 100 rows the request asks
            // for rows 100 through 149.
            runCatching { service.getSalesByProduct(filters(s), PAGE, s.productRows.size) }
                .onSuccess {
                    // Besides the generation, the product list must still be the same instance
                    // this request started from. A second LoadMore that has already appended
                    // replaces that instance, so a duplicate page is dropped instead of appended
                    // twice.
                    if (gen != reloadGeneration || mutableState.value.productRows !== s.productRows) return@onSuccess
                    // The page is appended to the snapshot list, which the check above has shown
                    // is still current.
                    mutableState.value = mutableState.value.copy(productRows = s.productRows + it, hasMoreProducts = it.size == PAGE)
                }
                .onFailure { mutableState.value = mutableState.value.copy(errorMessage = it.message) }
        }
    }

    /**
     * Export works from the state at dispatch time, so later filter changes do not affect a
     * running export.
     */
    private fun export(format: ExportFormat) {
        val s = mutableState.value
        scope.launch {
            // The product tab exports every product, not only the loaded pages.
            val rows = runCatching {
                when (s.tab) {
                    // Int.MAX_VALUE as page size with offset 0 asks for every product in one
                    // request.
                    ReportTab.BY_PRODUCT -> service.getSalesByProduct(filters(s), Int.MAX_VALUE, 0).map {
                        // A missing category prints as a dash, and the same is done for a missing
                        // top product on the user tab.
                        listOf(ReportCell.text(it.productName), ReportCell.text(it.sku), ReportCell.text(it.categoryName ?: "—"),
                            ReportCell.number(it.unitsSold), ReportCell.moneyCents(it.totalCents),
                            ReportCell.moneyCents(it.avgUnitPriceCents), ReportCell.percent(it.percentage))
                    }
                    // The remaining tabs reuse rows already in state, so they match the last
                    // completed reload.
                    ReportTab.BY_USER -> s.userRows.map {
                        listOf(ReportCell.text(it.userName), ReportCell.integer(it.salesCount), ReportCell.moneyCents(it.totalCents),
                            ReportCell.moneyCents(it.avgTicketCents), ReportCell.text(it.topProduct ?: "—"))
                    }
                    ReportTab.BY_REGISTER -> s.registerRows.map {
                        listOf(ReportCell.text(it.registerId), ReportCell.text(it.branchId), ReportCell.integer(it.salesCount),
                            ReportCell.moneyCents(it.totalCents), ReportCell.moneyCents(it.cashTotalCents),
                            ReportCell.moneyCents(it.cardTotalCents), ReportCell.moneyCents(it.transferTotalCents))
                    }
                    ReportTab.BY_CATEGORY -> s.categoryRows.map {
                        listOf(ReportCell.text(it.categoryName), ReportCell.integer(it.productCount), ReportCell.number(it.unitsSold),
                            ReportCell.moneyCents(it.totalCents), ReportCell.percent(it.percentage))
                    }
                    ReportTab.TRENDS -> s.trendRows.map {
                        listOf(ReportCell.text(it.period), ReportCell.integer(it.salesCount), ReportCell.moneyCents(it.totalCents),
                            ReportCell.moneyCents(it.avgTicketCents))
                    }
                }
            }.getOrElse {
                // If fetching fails, the message becomes errorMessage and no effect is sent.
                mutableState.value = mutableState.value.copy(errorMessage = it.message)
                return@launch
            }
            // An empty tab sets an info message instead of sending an empty document.
            if (rows.isEmpty()) {
                mutableState.value = mutableState.value.copy(infoMessage = "No hay datos para exportar")
                return@launch
            }
            // If loading the metadata fails, a ReportMeta with blank fields is used so the export
            // still goes ahead.
            val meta = runCatching { metaProvider.loadMeta() }.getOrElse { ReportMeta(businessName = "", generatedAt = "") }
            // Only active filters are listed. Category and user ids are shown by name when found
            // in the loaded options and by raw id otherwise, so an unknown category id "c9" prints
            // as "Categoría: c9". A register is always shown by its id.
            val filters = buildList {
                s.categoryId?.let { id -> add("Categoría: ${s.categories.firstOrNull { it.id == id }?.name ?: id}") }
                s.registerId?.let { add("Caja: $it") }
                s.userId?.let { id -> add("Usuario: ${s.users.firstOrNull { it.id == id }?.name ?: id}") }
            }
            // KPIs appear only after a reload has filled them. Net sales subtract refunds from the
            // total: 150000 total cents and 20000 refund cents give 130000 cents before
            // formatting.
            val kpis = s.kpis?.let {
                listOf(
                    Kpi("Total ventas", MoneyFormatter.formatCents(it.totalCents)),
                    Kpi("Ventas netas", MoneyFormatter.formatCents(it.totalCents - it.refundsCents)),
                    Kpi("Número ventas", it.saleCount.toString()),
                    Kpi("Ticket promedio", MoneyFormatter.formatCents(it.averageTicketCents)),
                )
            }.orEmpty()
            // COLUMNS has an entry for each of the five tabs, so getValue always finds the tab.
            val doc = ReportDocument(
                title = "Ventas · ${s.tab.label}",
                period = "${s.fromDate} a ${s.toDate}",
                filters = filters,
                kpis = kpis,
                columns = COLUMNS.getValue(s.tab),
                rows = rows,
                meta = meta,
            )
            // The file name joins the tab name and the range, so BY_USER exported as CSV gives
            // ventas_by_user_<fromDate>_<toDate>.csv.
            val ext = when (format) { ExportFormat.PDF -> "pdf"; ExportFormat.XLSX -> "xlsx"; ExportFormat.CSV -> "csv" }
            // trySend does not suspend, and the buffered channel holds the effect until the screen
            // collects events.
            effects.trySend(Effect.ExportEffect(format, doc, "ventas_${s.tab.name.lowercase()}_${s.fromDate}_${s.toDate}.$ext"))
        }
    }

    private companion object {
        /**
         * Sets both the page size and the full-page test that decides hasMoreProducts.
         */
        const val PAGE = 50

        /**
         * Weight defaults to 1, and wide columns such as names use 2.
         */
        private fun col(name: String, type: ColumnType, weight: Float = 1f) = ReportColumn(name, type, weight)

        /** Column order matches the cells built per tab in export. */
        val COLUMNS = mapOf(
            ReportTab.BY_PRODUCT to listOf(col("Producto", ColumnType.TEXT, 2f), col("SKU", ColumnType.TEXT),
                col("Categoría", ColumnType.TEXT), col("Unidades", ColumnType.NUMBER), col("Ingreso", ColumnType.MONEY_CENTS),
                col("Precio prom.", ColumnType.MONEY_CENTS), col("% total", ColumnType.PERCENT, 0.8f)),
            ReportTab.BY_USER to listOf(col("Usuario", ColumnType.TEXT, 2f), col("Ventas", ColumnType.NUMBER),
                col("Total", ColumnType.MONEY_CENTS), col("Ticket prom.", ColumnType.MONEY_CENTS), col("Producto top", ColumnType.TEXT, 1.6f)),
            ReportTab.BY_REGISTER to listOf(col("Caja", ColumnType.TEXT, 1.2f), col("Sucursal", ColumnType.TEXT),
                col("Ventas", ColumnType.NUMBER), col("Total", ColumnType.MONEY_CENTS), col("Efectivo", ColumnType.MONEY_CENTS),
                col("Tarjeta", ColumnType.MONEY_CENTS), col("Transfer.", ColumnType.MONEY_CENTS)),
            ReportTab.BY_CATEGORY to listOf(col("Categoría", ColumnType.TEXT, 2f), col("Productos", ColumnType.NUMBER),
                col("Unidades", ColumnType.NUMBER), col("Total", ColumnType.MONEY_CENTS), col("% total", ColumnType.PERCENT)),
            ReportTab.TRENDS to listOf(col("Periodo", ColumnType.TEXT, 2f), col("Ventas", ColumnType.NUMBER),
                col("Total", ColumnType.MONEY_CENTS), col("Ticket prom.", ColumnType.MONEY_CENTS)),
        )

        /** This month so far, as YYYY-MM-DD. */
        fun defaultRange(): Pair<String, String> {
            // If today is the 17th of a month, the range runs from the 1st to the 17th of that
            // month; on the 1st, both ends are the same day.
            val today = DateRanges.today()
            return LocalDate(today.year, today.monthNumber, 1).toString() to today.toString()
        }
    }
}
