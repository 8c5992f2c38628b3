/*
 * Keeps the product and category catalog in the local SQLDelight cache and records a sync event
 * for each change. Reads query the cache tables and build DTOs, joining each product's categories,
 * unit conversions and price tiers with one query per relation. Writes build a complete DTO, store
 * it through ProductCacheSync or the category queries, and enqueue its envelope in the same
 * transaction. CSV import takes two calls: importCatalog parses and validates the rows and keeps
 * them in memory under a new id, then confirmImport with that id validates them again and applies
 * them. The license provider's product limit restricts creation, and one of its features controls
 * extra-column mapping.
 */
package com.brarolia.pos.catalog.cache

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.db.Cached_category
import com.brarolia.pos.db.Cached_product
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.catalog.BaseUnits
import com.brarolia.pos.shared.api.dto.CategoryDto
import com.brarolia.pos.shared.api.dto.CategoryEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.CreateCategoryRequest
import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.ImportConfirmResponse
import com.brarolia.pos.shared.api.dto.ImportRowResult
import com.brarolia.pos.shared.api.dto.ImportValidationResponse
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.ProductDeletePayloadDto
import com.brarolia.pos.shared.api.dto.ProductDeletedEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.ProductDto
import com.brarolia.pos.shared.api.dto.ProductEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.ProductSummaryDto
import com.brarolia.pos.shared.api.dto.UnitConversionDto
import com.brarolia.pos.shared.api.dto.UnitConversionInput
import com.brarolia.pos.shared.api.dto.UpdateCategoryRequest
import com.brarolia.pos.shared.api.dto.UpdateProductRequest
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.pricing.PriceTierResolver
import com.brarolia.pos.sync.EntityStateWriter
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlin.uuid.Uuid

/**
 * Repositorio del catálogo que lee y escribe directamente sobre la caché local SQLDelight y encola
 * eventos en `event_queue` para replicarlos al servidor. Es la implementación local de
 * [CatalogApi]: las lecturas nunca salen a red.
 *
 * Cada mutación aplica el cambio a la caché usando los ids/timestamps del cliente y, en la misma
 * transacción, encola un envelope (`{eventId, deviceId, occurredAt}` + payload) en `event_queue`.
 */
class CatalogRepository(
    private val db: EnaroDb,
    private val planLimits: LicenseProvider,
    private val deviceIdProvider: () -> String? = { null },
) : CatalogApi {

    // All product writes, including categories, conversions and tiers, go through this helper, so
    // cache rows stay in the shape that toProductDto reads back.
    private val cacheWriter = ProductCacheSync(db)

    // One instance serves both jobs: it encodes outgoing envelopes and decodes a product's
    // extra_data map. ignoreUnknownKeys only takes effect on the decoding side.
    private val json = Json {
        ignoreUnknownKeys = true
    }

    // Parsed rows from importCatalog, keyed by the import id it returns. They live only in this
    // instance's memory, so confirmImport fails with the "expired" message if it gets an id this
    // instance never issued.
    private val pendingImports = mutableMapOf<String, List<ProductCsv.Row>>()

    companion object {
        // Holds the unit codes that import validation accepts for base units and for conversion
        // endpoints, compared after uppercasing.
        private val BUILTIN_UNITS = BaseUnits.BUILTINS.toSet()
        // Accepts only ASCII letters, digits and hyphens, with no spaces. It runs after accent
        // folding, so "Café-1" becomes "Cafe-1" and passes, while "Pan dulce" fails on the space.
        private val SKU_PATTERN = Regex("^[A-Za-z0-9-]+$")

        // Maps acute, grave and diaeresis vowels, ñ and ç, in both cases, to their plain ASCII
        // letter. Any other character passes through normalizeSku unchanged.
        private val ACCENT_FOLDING: Map<Char, Char> = mapOf(
            'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u',
            'ñ' to 'n', 'ç' to 'c', 'Á' to 'A', 'É' to 'E', 'Í' to 'I', 'Ó' to 'O',
            'Ú' to 'U', 'Ü' to 'U', 'Ñ' to 'N', 'Ç' to 'C',
            'à' to 'a', 'è' to 'e', 'ì' to 'i', 'ò' to 'o', 'ù' to 'u',
            'À' to 'A', 'È' to 'E', 'Ì' to 'I', 'Ò' to 'O', 'Ù' to 'U',
        )

        // Returns null for null input, so validation reports the SKU as missing. Otherwise it
        // trims the SKU and folds accents. For example, " Ñandú-2 " becomes "Nandu-2".
        private fun normalizeSku(sku: String?): String? {
            if (sku == null) return null
            val trimmed = sku.trim()
            // Fast path: when no character needs folding, the trimmed string is returned without
            // building a new one.
            if (trimmed.none { it in ACCENT_FOLDING }) return trimmed
            return buildString(trimmed.length) {
                for (ch in trimmed) append(ACCENT_FOLDING[ch] ?: ch)
            }
        }
    }

    private fun enqueueProductEvent(product: ProductDto, isCreation: Boolean, occurredAt: String) {
        // With no device id, the event is skipped but the cache write that the caller makes in the
        // same transaction still stands.
        val deviceId = deviceIdProvider() ?: return
        // Each envelope gets a fresh random event id. The product id is passed separately as the
        // entity key.
        val eventId = Uuid.random().toString()
        val envelope = ProductEventEnvelopeDto(
            eventId = eventId,
            deviceId = deviceId,
            occurredAt = occurredAt,
            payload = product,
        )
        // The whole product DTO, with its categories, conversions and tiers, is serialized into
        // the queued payload.
        val payload = json.encodeToString(ProductEventEnvelopeDto.serializer(), envelope)
        // isCreation is passed through unchanged, so EntityStateWriter can tell a first upsert of
        // this product apart from later ones.
        EntityStateWriter.replaceEntityState(
            db.eventQueueQueries,
            eventId,
            "PRODUCT_UPSERTED",
            product.id,
            payload,
            deviceId,
            isCreation,
            occurredAt,
        )
    }

    private fun enqueueCategoryEvent(category: CategoryDto, occurredAt: String) {
        // Follows the same device-id rule as products: without an id, nothing is queued.
        val deviceId = deviceIdProvider() ?: return
        val eventId = Uuid.random().toString()
        val envelope = CategoryEventEnvelopeDto(
            eventId = eventId,
            deviceId = deviceId,
            occurredAt = occurredAt,
            payload = category,
        )
        val payload = json.encodeToString(CategoryEventEnvelopeDto.serializer(), envelope)
        // Category events always pass false for the creation flag, even for brand-new categories.
        EntityStateWriter.replaceEntityState(
            db.eventQueueQueries,
            eventId,
            "CATEGORY_UPSERTED",
            category.id,
            payload,
            deviceId,
            false,
            occurredAt,
        )
    }

    // region Productos

    override fun listProducts(
        page: Int, pageSize: Int, search: String?, categoryId: String?, isActive: Boolean?
    ): Result<PagedResponse<ProductSummaryDto>> {
        // A blank or whitespace-only search counts as no search. Matching is case-insensitive on
        // name, SKU or barcode.
        val term = search?.trim()?.takeIf { it.isNotBlank() }
        // Filtering and paging happen in memory over the full product table. The category filter
        // also runs one query per product.
        val all = db.cachedProductQueries.selectAll().executeAsList()
        val filtered = all
            .filter { isActive == null || (it.is_active == 1L) == isActive }
            .filter {
                // A null barcode never matches, so a search term cannot hit products without a
                // barcode through that field.
                term == null ||
                    it.name.contains(term, ignoreCase = true) ||
                    it.sku.contains(term, ignoreCase = true) ||
                    (it.barcode?.contains(term, ignoreCase = true) == true)
            }
            .filter { product ->
                categoryId.isNullOrBlank() ||
                    db.cachedProductCategoryQueries.selectByProduct(product.id)
                        .executeAsList().contains(categoryId)
            }
        // Only the requested page is mapped, so the extra category-name and tier queries run just
        // for the products on that page.
        return Result.success(paginate(filtered, page, pageSize) { product ->
            ProductSummaryDto(
                id = product.id,
                name = product.name,
                sku = product.sku,
                barcode = product.barcode,
                baseUnit = product.base_unit,
                sellsByWeight = product.sells_by_weight == 1L,
                isActive = product.is_active == 1L,
                categoryNames = categoryNamesFor(product.id),
                updatedAt = parseInstant(product.updated_at),
                basePriceCents = basePriceOf(product.id),
            )
        })
    }

    // Counts only active products, the same figure createProduct checks against the plan limit.
    override fun getCatalogCount(): Result<Long> =
        Result.success(db.cachedProductQueries.countActive().executeAsOne())

    override fun getProduct(id: String): Result<ProductDto> {
        // A missing id yields a failure result, not an exception.
        val cached = db.cachedProductQueries.selectById(id).executeAsOneOrNull()
            ?: return Result.failure(Exception("Producto no encontrado"))
        return Result.success(toProductDto(cached))
    }

    override fun createProduct(request: CreateProductRequest): Result<ProductDto> {
        // The limit applies to active products only, so deactivated products free up slots. For
        // example, with maxProducts 100 and 100 active products, creation fails. At 99 it
        // succeeds.
        val activeCount = db.cachedProductQueries.countActive().executeAsOne()
        if (activeCount >= planLimits.getLimits().maxProducts) {
            return Result.failure(ProductLimitException(planLimits.getLimits().maxProducts))
        }
        // The id and timestamp are generated on the client and used for both the cache row and the
        // event.
        val id = Uuid.random().toString()
        val now = Clock.System.now()
        // Categories whose ids are not in the cache are dropped while the DTO is built.
        // Conversions and tiers get new ids.
        val product = buildProduct(
            id, now, request.name, request.sku, request.barcode, request.description,
            request.baseUnit, request.sellsByWeight, request.minStock, isActive = true,
            imageUrl = request.imageUrl, categoryIds = request.categoryIds,
            conversions = request.conversions, priceTiers = request.priceTiers,
        )
        // Both steps share the transaction, so a failure in the enqueue also rolls back the cache
        // upsert.
        db.transaction {
            cacheWriter.upsertProduct(product)
            enqueueProductEvent(product, isCreation = true, occurredAt = now.toString())
        }
        return Result.success(product)
    }

    override fun updateProduct(id: String, request: UpdateProductRequest): Result<ProductDto> {
        // Reloads the full current DTO so that every field left null in the request keeps its
        // cached value.
        val existing = db.cachedProductQueries.selectById(id).executeAsOneOrNull()
            ?: return Result.failure(Exception("Producto no encontrado"))
        // Because the merge uses ?:, a request cannot clear a nullable field such as barcode or
        // imageUrl by sending null, since the current value wins.
        val current = toProductDto(existing)
        val now = Clock.System.now()
        // Conversions and tiers are rebuilt even when the request leaves them out, so every update
        // gives them new ids. createdAt is also reset to now.
        val merged = buildProduct(
            id, now,
            request.name ?: current.name,
            request.sku ?: current.sku,
            request.barcode ?: current.barcode,
            request.description ?: current.description,
            request.baseUnit ?: current.baseUnit,
            request.sellsByWeight ?: current.sellsByWeight,
            request.minStock ?: current.minStock,
            isActive = request.isActive ?: current.isActive,
            imageUrl = request.imageUrl ?: current.imageUrl,
            categoryIds = request.categoryIds ?: current.categories.map { it.id },
            conversions = request.conversions
                ?: current.conversions.map { UnitConversionInput(it.fromUnit, it.toUnit, it.factor) },
            priceTiers = request.priceTiers
                ?: current.priceTiers.map { PriceTierInput(it.minQuantity, it.maxQuantity, it.pricePerUnit) },
        )
        // The event's occurredAt is the merged updatedAt, which is the same instant used for the
        // cache row.
        db.transaction {
            cacheWriter.upsertProduct(merged)
            enqueueProductEvent(merged, isCreation = false, occurredAt = merged.updatedAt.toString())
        }
        return Result.success(merged)
    }

    override fun deleteProduct(id: String): Result<Unit> {
        // The timestamp is taken once so that the envelope and the queue entry carry the same
        // value.
        val now = Clock.System.now().toString()
        db.transaction {
            // Deletion is soft: the product is only marked inactive in the cache.
            cacheWriter.markProductInactive(id)
            // Solo encolar si hay deviceId, igual que el resto de mutaciones.
            deviceIdProvider()?.let { deviceId ->
                val eventId = Uuid.random().toString()
                // Delete events carry only the product id, not the product's last state.
                val envelope = ProductDeletedEventEnvelopeDto(
                    eventId = eventId,
                    deviceId = deviceId,
                    occurredAt = now,
                    payload = ProductDeletePayloadDto(productId = id),
                )
                val payload = json.encodeToString(ProductDeletedEventEnvelopeDto.serializer(), envelope)
                EntityStateWriter.replaceEntityState(
                    db.eventQueueQueries,
                    eventId,
                    "PRODUCT_DELETED",
                    id,
                    payload,
                    deviceId,
                    false,
                    now,
                )
            }
        }
        // Returns success regardless of whether the id matched a cached product.
        return Result.success(Unit)
    }

    // endregion

    // region Categorías

    override fun listCategories(page: Int, pageSize: Int, search: String?): Result<PagedResponse<CategoryDto>> {
        // The search matches the category name only, case-insensitively.
        val term = search?.trim()?.takeIf { it.isNotBlank() }
        // Sorting puts active categories (is_active 1) before inactive ones (0), then orders by
        // lowercase name within each group.
        val filtered = db.cachedCategoryQueries.selectAll().executeAsList()
            .filter { term == null || it.name.contains(term, ignoreCase = true) }
            .sortedWith(compareByDescending<Cached_category> { it.is_active }.thenBy { it.name.lowercase() })
        // Each category on the page runs one query to count its active products.
        return Result.success(paginate(filtered, page, pageSize) { toCategoryDto(it) })
    }

    override fun createCategory(request: CreateCategoryRequest): Result<CategoryDto> {
        // The name is trimmed before the duplicate check and before it is stored.
        val trimmed = request.name.trim()
        // The check is case-insensitive and covers inactive categories too, so " bebidas " is
        // rejected if "Bebidas" exists, even when that category is inactive.
        if (categoryNameExists(trimmed, excludeId = null)) {
            return Result.failure(IllegalArgumentException("Ya existe una categoría con ese nombre"))
        }
        val id = Uuid.random().toString()
        val now = Clock.System.now()
        // The returned DTO has usageCount 0 because a new category has no product links yet.
        val category = CategoryDto(
            id = id, name = trimmed, description = request.description, icon = request.icon,
            isActive = true, usageCount = 0, updatedAt = now,
        )
        db.transaction {
            db.cachedCategoryQueries.upsert(
                id = id, name = trimmed, description = request.description, icon = request.icon,
                is_active = 1L, updated_at = now.toString(),
            )
            // Enqueued inside the transaction, so the category row and its event are committed
            // together.
            enqueueCategoryEvent(category, occurredAt = now.toString())
        }
        return Result.success(category)
    }

    override fun updateCategory(id: String, request: UpdateCategoryRequest): Result<CategoryDto> {
        // Unknown ids fail before any validation.
        val existing = db.cachedCategoryQueries.selectById(id).executeAsOneOrNull()
            ?: return Result.failure(Exception("Categoría no encontrada"))
        val newName = request.name?.trim()
        // Excluding its own id lets a category be saved under its current name, or with only the
        // case changed.
        if (newName != null && categoryNameExists(newName, excludeId = id)) {
            return Result.failure(IllegalArgumentException("Ya existe una categoría con ese nombre"))
        }
        val storedName = newName ?: existing.name
        // A null isActive keeps the stored flag. The flag is stored as 1L or 0L.
        val newActive = request.isActive ?: (existing.is_active == 1L)
        val now = Clock.System.now().toString()
        // The row is read back after the upsert so that the returned and queued DTO reflect what
        // was stored, including a fresh usage count.
        val updated = db.transactionWithResult {
            // A null description falls back to the stored one. The stored updated_at is written
            // back as is, while the event uses the current time.
            db.cachedCategoryQueries.upsert(
                id = id, name = storedName, description = request.description ?: existing.description,
                icon = request.icon, is_active = if (newActive) 1L else 0L,
                updated_at = existing.updated_at,
            )
            val cached = db.cachedCategoryQueries.selectById(id).executeAsOne()
            val dto = toCategoryDto(cached)
            enqueueCategoryEvent(dto, occurredAt = now)
            dto
        }
        return Result.success(updated)
    }

    override fun deleteCategory(id: String): Result<Unit> {
        // Deleting an unknown category counts as already done and succeeds without queuing
        // anything.
        val existing = db.cachedCategoryQueries.selectById(id).executeAsOneOrNull()
            ?: return Result.success(Unit)
        // Only active products block deactivation. Links to inactive products do not count.
        val activeAssociated = db.cachedProductCategoryQueries.countActiveProductsByCategory(id).executeAsOne()
        if (activeAssociated > 0) {
            return Result.failure(IllegalStateException(
                "No puedes desactivar esta categoría: tiene $activeAssociated producto(s) activo(s) " +
                    "asociado(s). Quítala de esos productos primero."
            ))
        }
        val now = Clock.System.now().toString()
        db.transaction {
            // Deactivation is soft: every other column is copied from the existing row and only
            // is_active changes, to 0.
            db.cachedCategoryQueries.upsert(
                id = id, name = existing.name, description = existing.description,
                icon = existing.icon, is_active = 0L, updated_at = existing.updated_at,
            )
            // The DTO is rebuilt from the re-read row, so the event carries isActive false.
            enqueueCategoryEvent(toCategoryDto(db.cachedCategoryQueries.selectById(id).executeAsOne()), now)
        }
        return Result.success(Unit)
    }

    // Scans all categories each call, comparing trimmed, lowercased names. excludeId null means no
    // row is skipped.
    private fun categoryNameExists(name: String, excludeId: String?): Boolean {
        val needle = name.trim().lowercase()
        return db.cachedCategoryQueries.selectAll().executeAsList().any {
            it.id != excludeId && it.name.trim().lowercase() == needle
        }
    }

    // endregion

    // region Precios

    override fun getProductPriceTiers(productId: String): Result<List<PriceTierDto>> {
        // Tiers are returned in the order the query yields them.
        val tiers = db.cachedPriceTierQueries.selectByProduct(productId).executeAsList().map {
            PriceTierDto(id = it.id, minQuantity = it.min_quantity, maxQuantity = it.max_quantity, pricePerUnit = it.price_per_unit)
        }
        return Result.success(tiers)
    }

    override fun replaceTiers(productId: String, inputs: List<PriceTierInput>): Result<List<PriceTierDto>> {
        // Every replacement tier gets a new random id, so ids from earlier tiers are not reused.
        val tiers = inputs.map {
            PriceTierDto(id = Uuid.random().toString(), minQuantity = it.minQuantity, maxQuantity = it.maxQuantity, pricePerUnit = it.pricePerUnit)
        }
        val now = Clock.System.now().toString()
        db.transaction {
            // The tiers are written first, so the toProductDto call below reads the new tiers when
            // it builds the event payload.
            cacheWriter.upsertPriceTiers(productId, tiers)
            // If the product is not in the cache, the tiers are still written but no event is
            // queued.
            db.cachedProductQueries.selectById(productId).executeAsOneOrNull()?.let { cached ->
                enqueueProductEvent(toProductDto(cached), isCreation = false, occurredAt = now)
            }
        }
        return Result.success(tiers)
    }

    // endregion

    // region Importación / exportación CSV

    override fun getContentionTemplate(): Result<ByteArray> = Result.success(ProductCsv.sampleCsv())

    override fun importCatalog(fileBytes: ByteArray, entityType: String): Result<ImportValidationResponse> {
        return try {
            // Any exception from parsing or validation ends up as a failure result instead of
            // escaping.
            val rows = ProductCsv.parse(fileBytes)
            // Existing SKUs are compared exactly as stored, while row SKUs are normalized first. A
            // row whose folded SKU differs from the stored one only in letter case is therefore
            // counted as a creation.
            val existingSkus = db.cachedProductQueries.selectAll().executeAsList().map { it.sku }.toSet()
            // Invalid rows are reported but not removed. The whole parsed file is kept for
            // confirmation.
            val rowResults = rows.map { validateImportRow(it, existingSkus) }
            val toCreate = rowResults.count { it.action == "CREATE" }
            val planLimit = planLimits.getLimits().maxProducts
            val currentCount = db.cachedProductQueries.countActive().executeAsOne().toInt()
            // This only flags the overflow. For example, with 90 active products, a limit of 100
            // and 15 creations, 105 > 100 sets wouldExceedLimit, and confirmImport enforces the
            // limit later.
            val wouldExceed = currentCount + toCreate > planLimit

            // The rows are stored even when they have errors or would exceed the limit. Only valid
            // rows are applied on confirmation.
            val importId = Uuid.random().toString()
            pendingImports[importId] = rows

            Result.success(ImportValidationResponse(
                importId = importId, entityType = entityType, totalRows = rows.size,
                validRows = rowResults.count { it.status == "VALID" },
                errorRows = rowResults.count { it.status == "ERROR" },
                wouldExceedLimit = wouldExceed, currentProductCount = currentCount,
                planLimit = planLimit, rows = rowResults,
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun confirmImport(importId: String): Result<ImportConfirmResponse> {
        // Only ids issued by importCatalog on this instance and not yet confirmed are found here.
        val rows = pendingImports[importId]
            ?: return Result.failure(Exception("La validación expiró. Vuelve a cargar el archivo."))

        // Validates again against the current cache, because products may have been added or
        // changed since the file was checked.
        val existingSkus = db.cachedProductQueries.selectAll().executeAsList().map { it.sku }.toSet()
        val validRows = rows.filter { validateImportRow(it, existingSkus).status == "VALID" }
        // Rows passing validation always have a non-blank SKU. A row counts as new when its
        // normalized SKU is not among the stored SKUs.
        val newProductsCount = validRows.count { row ->
            val sku = normalizeSku(row.sku)
            sku == null || sku !in existingSkus
        }

        val planLimit = planLimits.getLimits().maxProducts
        val currentCount = db.cachedProductQueries.countActive().executeAsOne().toInt()
        // On failure the pending import is kept, so the same id can be confirmed again after the
        // product count drops.
        if (currentCount + newProductsCount > planLimit) {
            return Result.failure(ProductLimitException(planLimit))
        }

        var created = 0
        var updated = 0
        var errors = 0

        // All rows share one transaction, but each row has its own try, so a row that throws is
        // logged and counted in errors while the rest continue.
        db.transaction {
            for (row in validRows) {
                try {
                    // This cannot be null here because validRows passed the mandatory-SKU check.
                    val normalizedSku = normalizeSku(row.sku)!!
                    // Si el SKU cambió al normalizarlo, se conserva el original en extraData.
                    val effectiveRow = if (normalizedSku == row.sku) row
                    else row.copy(extraData = row.extraData + ("sku_original" to row.sku!!))
                    // Rows are matched to existing products by the normalized SKU, which is also
                    // what gets stored.
                    val existing = db.cachedProductQueries.selectBySku(normalizedSku).executeAsOneOrNull()
                    val now = Clock.System.now()

                    // Categories are separated by ";". For example, "Bebidas; ;Lácteos" becomes
                    // ["Bebidas", "Lácteos"].
                    val categoryNames = effectiveRow.categories?.split(";")
                        ?.map { it.trim() }
                        ?.filter { it.isNotBlank() }
                        ?: emptyList()
                    val categoryIds = if (categoryNames.isEmpty()) emptyList() else {
                        // Taken once per row, before any missing categories are created, so names
                        // created for this row are not in this snapshot.
                        val allCats = db.cachedCategoryQueries.selectAll().executeAsList()
                        categoryNames.map { name ->
                            allCats.firstOrNull {
                                // Matching ignores case and includes inactive categories, so an
                                // inactive match is linked rather than duplicated.
                                it.name.equals(name, ignoreCase = true)
                            }?.id ?: run {
                                // An unknown name creates a new active category and queues its
                                // event within the same transaction.
                                val newCatId = Uuid.random().toString()
                                val newCatDate = Clock.System.now().toString()
                                db.cachedCategoryQueries.upsert(
                                    id = newCatId, name = name, description = null, icon = null,
                                    is_active = 1L, updated_at = newCatDate,
                                )
                                enqueueCategoryEvent(
                                    CategoryDto(
                                        id = newCatId, name = name, description = null, icon = null,
                                        isActive = true, usageCount = 0, updatedAt = parseInstant(newCatDate),
                                    ),
                                    newCatDate,
                                )
                                newCatId
                            }
                        }
                    }

                    // Validation allows only SI or NO, so anything other than SI here means false.
                    val sellsByWeight = effectiveRow.sellsByWeight?.uppercase() == "SI"

                    // An existing SKU updates that product in place and keeps its id.
                    if (existing != null) {
                        val current = toProductDto(existing)
                        // Empty cells keep the current value, but categories are replaced by the
                        // row's list, which is empty if the cell is blank. The product is also
                        // always reactivated, and sells-by-weight always comes from the row.
                        val product = buildProduct(
                            existing.id, now,
                            effectiveRow.name ?: current.name,
                            normalizedSku,
                            effectiveRow.barcode ?: current.barcode,
                            effectiveRow.description ?: current.description,
                            effectiveRow.baseUnit ?: current.baseUnit,
                            sellsByWeight, effectiveRow.minStock?.toDoubleOrNull() ?: current.minStock,
                            isActive = true, imageUrl = current.imageUrl,
                            categoryIds = categoryIds,
                            conversions = current.conversions.map { UnitConversionInput(it.fromUnit, it.toUnit, it.factor) },
                            priceTiers = current.priceTiers.map { PriceTierInput(it.minQuantity, it.maxQuantity, it.pricePerUnit) },
                            extraData = effectiveRow.toExtraDataForImport(),
                        )
                        cacheWriter.upsertProduct(product)
                        enqueueProductEvent(product, isCreation = false, occurredAt = now.toString())
                        updated++
                    } else {
                        // name and baseUnit are non-null because validation rejects rows missing
                        // either. The base unit is stored with the row's own capitalization.
                        val product = buildProduct(
                            Uuid.random().toString(), now,
                            effectiveRow.name!!,
                            normalizedSku,
                            effectiveRow.barcode, effectiveRow.description,
                            effectiveRow.baseUnit!!, sellsByWeight, effectiveRow.minStock?.toDoubleOrNull() ?: 0.0,
                            isActive = true, imageUrl = null, categoryIds = categoryIds,
                            conversions = effectiveRow.conversions.mapNotNull { conv ->
                                val factor = conv.factor?.toDoubleOrNull() ?: return@mapNotNull null
                                // A conversion is silently dropped when its factor does not parse
                                // or when either unit, after uppercasing, is not a builtin unit.
                                val fromUnit = conv.from?.uppercase()?.takeIf { it in BUILTIN_UNITS } ?: return@mapNotNull null
                                val toUnit = conv.to?.uppercase()?.takeIf { it in BUILTIN_UNITS } ?: return@mapNotNull null
                                UnitConversionInput(fromUnit, toUnit, factor)
                            },
                            priceTiers = effectiveRow.priceTiers.mapNotNull { tier ->
                                val min = tier.min?.toDoubleOrNull() ?: return@mapNotNull null
                                val price = tier.price?.toDoubleOrNull() ?: return@mapNotNull null
                                PriceTierInput(min, tier.max?.toDoubleOrNull(), price)
                            },
                            extraData = effectiveRow.toExtraDataForImport(),
                        )
                        cacheWriter.upsertProduct(product)
                        enqueueProductEvent(product, isCreation = true, occurredAt = now.toString())
                        created++
                    }
                } catch (e: Exception) {
                    // A failing row is logged and counted, and processing moves on to the next
                    // row.
                    DelegatingLogger.logException(e)
                    errors++
                }
            }
        }

        // Removed only after the loop, so an id can be confirmed once. Later calls get the expiry
        // failure.
        pendingImports.remove(importId)
        // skipped is always 0. Invalid rows are simply not part of validRows and are not counted
        // anywhere.
        return Result.success(ImportConfirmResponse(
            created = created, updated = updated, errors = errors, skipped = 0,
        ))
    }

    override fun exportProductsCsv(categoryId: String?): Result<ByteArray> {
        // No is_active filter is applied here, so the export covers whatever selectAll returns,
        // optionally narrowed to one category.
        val products = db.cachedProductQueries.selectAll().executeAsList()
            .filter { product ->
                categoryId.isNullOrBlank() ||
                    db.cachedProductCategoryQueries.selectByProduct(product.id).executeAsList().contains(categoryId)
            }
        val export = products.map { product ->
            val categoryNames = db.cachedProductCategoryQueries.selectByProduct(product.id).executeAsList()
                .mapNotNull { db.cachedCategoryQueries.selectById(it).executeAsOneOrNull()?.name }
            val conversions = db.cachedUnitConversionQueries.selectByProduct(product.id).executeAsList()
                .map { ProductCsv.ExportConversion(it.from_unit, it.to_unit, it.factor) }
            // Tiers are sorted by ascending minimum quantity. Conversions keep query order.
            val tiers = db.cachedPriceTierQueries.selectByProduct(product.id).executeAsList()
                .sortedBy { it.min_quantity }
                .map { ProductCsv.ExportTier(it.min_quantity, it.max_quantity, it.price_per_unit) }
            ProductCsv.ExportProduct(
                name = product.name, sku = product.sku, barcode = product.barcode,
                description = product.description, baseUnit = product.base_unit,
                sellsByWeight = product.sells_by_weight == 1L, minStock = product.min_stock,
                categories = categoryNames, conversions = conversions, priceTiers = tiers,
            )
        }
        return Result.success(ProductCsv.export(export))
    }

    // endregion

    // region Mapeo entidad caché → DTO de dominio

    private fun toProductDto(cached: Cached_product): ProductDto {
        // Linked category ids without a cached category row are skipped.
        val categories = db.cachedProductCategoryQueries.selectByProduct(cached.id).executeAsList()
            .mapNotNull { db.cachedCategoryQueries.selectById(it).executeAsOneOrNull()?.let(::toCategoryDto) }
        val conversions = db.cachedUnitConversionQueries.selectByProduct(cached.id).executeAsList()
            .map { UnitConversionDto(id = it.id, fromUnit = it.from_unit, toUnit = it.to_unit, factor = it.factor) }
        val tiers = db.cachedPriceTierQueries.selectByProduct(cached.id).executeAsList()
            .map { PriceTierDto(id = it.id, minQuantity = it.min_quantity, maxQuantity = it.max_quantity, pricePerUnit = it.price_per_unit) }
        // Both createdAt and updatedAt come from the single cached updated_at column.
        val updated = parseInstant(cached.updated_at)
        // Blank, missing or malformed extra_data all yield an empty map instead of an error.
        val extraData: Map<String, String> = cached.extra_data
            ?.takeIf { it.isNotBlank() }
            ?.let {
                runCatching { json.decodeFromString<Map<String, String>>(it) }
                    .getOrDefault(emptyMap())
            }
            ?: emptyMap()
        return ProductDto(
            id = cached.id, name = cached.name, sku = cached.sku, barcode = cached.barcode,
            description = cached.description, baseUnit = cached.base_unit,
            sellsByWeight = cached.sells_by_weight == 1L, minStock = cached.min_stock,
            isActive = cached.is_active == 1L, imageUrl = cached.image_url,
            categories = categories, conversions = conversions, priceTiers = tiers,
            createdAt = updated, updatedAt = updated,
            extraData = extraData,
        )
    }

    private fun toCategoryDto(cached: Cached_category): CategoryDto {
        // Usage counts only active products linked to the category.
        val usageCount = db.cachedProductCategoryQueries.countActiveProductsByCategory(cached.id).executeAsOne().toInt()
        return CategoryDto(
            id = cached.id, name = cached.name, description = cached.description, icon = cached.icon,
            isActive = cached.is_active == 1L, usageCount = usageCount,
            updatedAt = parseInstant(cached.updated_at),
        )
    }

    // Names come in link order. Ids without a category row are dropped.
    private fun categoryNamesFor(productId: String): List<String> =
        db.cachedProductCategoryQueries.selectByProduct(productId).executeAsList()
            .mapNotNull { db.cachedCategoryQueries.selectById(it).executeAsOneOrNull()?.name }

    /** Precio base convertido a centavos, o null si no hay precio base. */
    private fun basePriceOf(productId: String): Long? {
        // The resolver is given tiers rebuilt from cache rows. If it finds no base price, the
        // method returns null.
        val tiers = db.cachedPriceTierQueries.selectByProduct(productId).executeAsList()
            .map { PriceTierDto(it.id, it.min_quantity, it.max_quantity, it.price_per_unit) }
        val base = PriceTierResolver.getBasePrice(tiers) ?: return null
        return MoneyFormatter.toCents(base)
    }

    // endregion

    private fun <T, R> paginate(full: List<T>, page: Int, pageSize: Int, transform: (T) -> R): PagedResponse<R> {
        // Pages are zero-based. For example, with 25 items and pageSize 10 there are 3 pages, and
        // page 2 skips 20 items and returns the remaining 5.
        val total = full.size
        // Ceiling division. A pageSize of 0 or less reports 0 pages.
        val pages = if (pageSize <= 0) 0 else (total + pageSize - 1) / pageSize
        // With pageSize 0 nothing is skipped and the whole list is returned as a single result.
        val mapped = full.drop(page * pageSize).take(if (pageSize <= 0) total else pageSize).map(transform)
        return PagedResponse(mapped, total.toLong(), pages, page, pageSize)
    }

    private fun parseInstant(value: String): Instant =
        runCatching { Instant.parse(value) }.getOrElse { Instant.fromEpochMilliseconds(0) }

    private fun validateImportRow(row: ProductCsv.Row, existingSkus: Set<String>): ImportRowResult {
        val errors = mutableListOf<String>()
        val name = row.name
        // All checks run and their messages accumulate, so one row can report several errors at
        // once.
        if (name.isNullOrBlank()) errors.add("El nombre del producto es obligatorio")
        // The SKU is checked after trimming and accent folding, the same form confirmImport
        // stores.
        val effectiveSku = normalizeSku(row.sku)
        if (effectiveSku.isNullOrBlank()) {
            errors.add("El SKU es obligatorio")
        } else {
            // The 50-character limit applies to the normalized SKU.
            if (effectiveSku.length > 50) errors.add("El SKU no puede exceder 50 caracteres")
            if (!SKU_PATTERN.matches(effectiveSku)) errors.add("El SKU solo puede contener letras, números y guiones")
        }
        val baseUnit = row.baseUnit
        when {
            baseUnit.isNullOrBlank() -> errors.add("La unidad base es obligatoria")
            // The unit is compared after uppercasing, so "kilo" is accepted.
            baseUnit.uppercase() !in BUILTIN_UNITS -> errors.add("Unidad base inválida: $baseUnit. Valores válidos: PIEZA, PAQUETE, KILO, PACA, LITRO")
        }
        val sellsByWeight = row.sellsByWeight
        when {
            // SI/NO is checked without regard to case, so "si" passes.
            sellsByWeight.isNullOrBlank() -> errors.add("El campo venta_por_peso es obligatorio (SI/NO)")
            sellsByWeight.uppercase() !in listOf("SI", "NO") -> errors.add("venta_por_peso debe ser SI o NO")
        }
        val minStock = row.minStock
        // Minimum stock is optional. When present it must parse as a number and be zero or more.
        if (!minStock.isNullOrBlank()) {
            val num = minStock.toDoubleOrNull()
            when {
                num == null -> errors.add("El stock mínimo debe ser un número válido")
                num < 0 -> errors.add("El stock mínimo no puede ser negativo")
            }
        }
        // An action is assigned only to valid rows: UPDATE when the normalized SKU already exists,
        // otherwise CREATE.
        val action = if (!effectiveSku.isNullOrBlank() && effectiveSku in existingSkus) "UPDATE" else "CREATE"
        return ImportRowResult(
            rowNumber = row.rowNumber,
            status = if (errors.isEmpty()) "VALID" else "ERROR",
            action = if (errors.isEmpty()) action else null,
            productName = name ?: "", productSku = effectiveSku ?: "", errors = errors,
        )
    }

    /** Columnas extra de la fila, solo si la fila las trae y el plan incluye [Feature.CATALOG_IMPORT_MAPPING]. */
    private fun ProductCsv.Row.toExtraDataForImport(): Map<String, String> =
        if (extraData.isNotEmpty() && planLimits.hasFeature(Feature.CATALOG_IMPORT_MAPPING)) extraData else emptyMap()

    @Suppress("LongParameterList")
    private fun buildProduct(
        id: String,
        now: Instant,
        name: String,
        sku: String,
        barcode: String?,
        description: String?,
        baseUnit: String,
        sellsByWeight: Boolean,
        minStock: Double,
        isActive: Boolean,
        imageUrl: String?,
        categoryIds: List<String>,
        conversions: List<UnitConversionInput>,
        priceTiers: List<PriceTierInput>,
        extraData: Map<String, String> = emptyMap(),
    ): ProductDto {
        // Ids that are not in the category cache are silently dropped, so the product keeps only
        // categories that exist.
        val categories = categoryIds.mapNotNull { db.cachedCategoryQueries.selectById(it).executeAsOneOrNull()?.let(::toCategoryDto) }
        // Each call gives new random ids to every conversion and tier, so none of their earlier
        // ids carry over.
        val conversionDtos = conversions.map {
            UnitConversionDto(id = Uuid.random().toString(), fromUnit = it.fromUnit, toUnit = it.toUnit, factor = it.factor)
        }
        val tierDtos = priceTiers.map {
            PriceTierDto(id = Uuid.random().toString(), minQuantity = it.minQuantity, maxQuantity = it.maxQuantity, pricePerUnit = it.pricePerUnit)
        }
        // createdAt and updatedAt are both set to the given instant.
        return ProductDto(
            id = id, name = name, sku = sku, barcode = barcode, description = description,
            baseUnit = baseUnit, sellsByWeight = sellsByWeight, minStock = minStock,
            isActive = isActive, imageUrl = imageUrl, categories = categories,
            conversions = conversionDtos, priceTiers = tierDtos,
            createdAt = now, updatedAt = now,
            extraData = extraData,
        )
    }
}
