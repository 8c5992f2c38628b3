/*
 * Exercises catalog management on a fresh SQLite database for each test: products, price tiers,
 * CSV export and import, categories and custom units. These go through ProductCatalogViewModel and
 * CategoryViewModel or through CatalogRepository directly. View model effects are forwarded into
 * an unlimited channel on an Unconfined scope, so after a dispatch they are already waiting and
 * effect() takes them without suspending. Several tests end by reading the pending sync queue,
 * where every change is expected to leave one event per item in its latest state.
 */
package com.brarolia.pos.category

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.catalog.cache.CatalogRepository
import com.brarolia.pos.catalog.cache.CustomBaseUnitRepository
import com.brarolia.pos.catalog.cache.CustomUnitRepository
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CreateCategoryRequest
import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.UnitConversionInput
import com.brarolia.pos.shared.api.dto.UpdateCategoryRequest
import com.brarolia.pos.shared.api.dto.UpdateProductRequest
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CatalogJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    private lateinit var repo: CatalogRepository
    private lateinit var vm: ProductCatalogViewModel
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val effects = Channel<ProductEffect>(Channel.UNLIMITED)

    @BeforeEach
    fun open() {
        // JUnit gives each test its own temporary directory, so every test starts from an empty
        // schema.
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
        // The free plan: no stored licence.
        repo = CatalogRepository(db, LicenseProvider(db)) { "t1" }
        vm = ProductCatalogViewModel(repo, scope)
        scope.launch { vm.events.collect { effects.send(it) } }
    }

    private fun queued() = db.eventQueueQueries.selectByStatus("PENDING").executeAsList().map { it.event_type }

    /**
     * tryReceive fails when nothing is waiting, so getOrThrow turns a missing effect into an
     * immediate test failure instead of a hang.
     */
    private fun effect(): ProductEffect = effects.tryReceive().getOrThrow()

    /**
     * The defaults build a piece product with one tier from quantity 1 at 10.0, with no categories
     * and no conversions.
     */
    private fun request(name: String, sku: String, unit: String = "PIEZA", byWeight: Boolean = false, categories: List<String> = emptyList(),
                        conversions: List<UnitConversionInput> = emptyList(), tiers: List<PriceTierInput> = listOf(PriceTierInput(1.0, null, 10.0))) =
        CreateProductRequest(name, sku, null, null, unit, byWeight, 0.0, null, categories, conversions, tiers)

    private fun listed(action: ProductAction.LoadProducts): List<String> {
        vm.dispatch(action)
        // Casts the state, so the test fails if loading left anything other than a product list.
        return (vm.state.value as ProductListState.ProductList).products.map { it.sku }
    }

    @Test
    fun `products are created with units and tiers, searched, edited, deactivated and deleted, each change queued`() {
        val cat = repo.createCategory(CreateCategoryRequest("Abarrotes", null, null)).getOrThrow()
        vm.dispatch(ProductAction.CreateProduct(request("Queso", "QSO", "KILO", byWeight = true, categories = listOf(cat.id))))
        assertEquals(ProductEffect.ShowSuccess("Producto creado exitosamente"), effect())
        // The effects of this create and the next one are never read and stay in the channel.
        vm.dispatch(ProductAction.CreateProduct(request("Refresco", "REF", conversions = listOf(UnitConversionInput("PAQUETE", "PIEZA", 12.0)))))
        vm.dispatch(ProductAction.CreateProduct(request("Galletas", "GAL", tiers = listOf(PriceTierInput(1.0, 9.0, 12.0), PriceTierInput(10.0, null, 10.0)))))

        assertEquals(listOf("QSO"), listed(ProductAction.LoadProducts(categoryId = cat.id)))
        assertEquals(listOf("REF"), listed(ProductAction.LoadProducts(search = "refres")))
        val ref = repo.getProduct(db.cachedProductQueries.selectBySku("REF").executeAsOne().id).getOrThrow()
        assertEquals(12.0, ref.conversions.single().factor)
        val queso = db.cachedProductQueries.selectBySku("QSO").executeAsOne()
        assertEquals(1L, queso.sells_by_weight)

        vm.dispatch(ProductAction.UpdateProduct(ref.id, UpdateProductRequest(priceTiers = listOf(PriceTierInput(1.0, null, 14.5)))))
        // The new single tier of 14.5 becomes the product's base price, 1450 cents.
        assertEquals(1450L, repo.listProducts(0, 20, "REF", null, true).getOrThrow().content.single().basePriceCents)
        vm.dispatch(ProductAction.UpdateProduct(ref.id, UpdateProductRequest(isActive = false)))
        assertEquals(listOf("REF"), listed(ProductAction.LoadProducts(status = ProductStatus.INACTIVE)))
        vm.dispatch(ProductAction.DeleteProduct(queso.id))
        // With the default filter both the inactive REF and the deleted queso are absent.
        assertEquals(listOf("GAL"), listed(ProductAction.LoadProducts()))

        // One latest-state event per product: the edits replace the pending create, and deleting a
        // product whose create is still pending leaves nothing to send.
        assertEquals(listOf("CATEGORY_UPSERTED", "PRODUCT_UPSERTED", "PRODUCT_UPSERTED"), queued().sorted())
    }

    @Test
    fun `the form refuses an empty name and below-cost prices, and the free plan stops at its product limit`() {
        val tiers = listOf(PriceTierDto("t", 1.0, null, 10.0))
        assertFalse(canSaveProduct("", "A1", tiers, null))
        // A name of only a space counts as empty.
        assertEquals("Captura el nombre para guardar.", buildFormStatus(" ", "A1", tiers, null, null).message)
        // A cost of 1200 cents is above the 10.0 price, so the price is marked rejected and saving
        // is blocked; 900 is below it and passes.
        val belowCost = buildFormStatus("Arroz", "A1", tiers, 1200, null)
        assertFalse(belowCost.canSave)
        assertEquals(FormMark.Rejected, belowCost.priceMark)
        assertTrue(buildFormStatus("Arroz", "A1", tiers, 900, null).canSave)

        // The hundred products are made straight through the repository, so the view model sees
        // only the 101st and refuses it with the plan message.
        repeat(100) { repo.createProduct(request("P$it", "P$it")).getOrThrow() }
        vm.dispatch(ProductAction.CreateProduct(request("Uno más", "X101")))
        assertEquals(ProductEffect.ShowError("Llevas 100 productos, el máximo del plan gratuito."), effect())
    }

    @Test
    fun `price tiers are saved and loaded through the catalogue`() {
        val id = repo.createProduct(request("Aceite", "ACE")).getOrThrow().id
        vm.dispatch(ProductAction.SavePriceTiers(id, listOf(PriceTierInput(1.0, 9.0, 40.0), PriceTierInput(10.0, null, 36.0))))
        assertEquals(listOf(40.0, 36.0), (effect() as ProductEffect.PriceTiersSaved).tiers.map { it.pricePerUnit })
        // Saving emits a second effect after PriceTiersSaved; it is drained so that the next read
        // gets the loaded tiers.
        effect()
        vm.dispatch(ProductAction.LoadPriceTiers(id))
        // Compared as a set, so the order in which tiers load does not matter.
        assertEquals(setOf(1.0, 10.0), (effect() as ProductEffect.PriceTiersLoaded).tiers.map { it.minQuantity }.toSet())
    }

    @Test
    fun `the catalogue exports to CSV and imports back, showing the bad row and keeping no extra columns on the free plan`() {
        repo.createProduct(request("Arroz", "ARR", categories = listOf(repo.createCategory(CreateCategoryRequest("Granos", null, null)).getOrThrow().id))).getOrThrow()
        vm.dispatch(ProductAction.DownloadTemplate)
        assertEquals("enaro_plantilla_productos.csv", (effect() as ProductEffect.DownloadFile).fileName)
        vm.dispatch(ProductAction.ExportCatalog("csv", categoryName = "Mi Tienda"))
        val export = effect() as ProductEffect.DownloadFile
        assertEquals("enaro_catalogo_Mi_Tienda.csv", export.fileName)

        // The exported file back, with an extra "marca" column, a bad row and a new product.
        fun row(vararg cells: String) = (cells.toList() + List(29 - cells.size) { "" } + "X").joinToString(",")
        val lines = export.bytes.decodeToString().trim().lines()
        // row pads its cells with empty ones up to 29 and appends X, so each built row has 30
        // cells. The header gains a marca column, and the Arroz row keeps its SKU with a new name
        // plus a marca value. The third row has no name and an invalid base unit, and the fourth
        // is a new product FRI in Granos.
        val csv = listOf(lines[0] + ",marca", lines[1].replace("Arroz", "Arroz SOS") + ",SOS",
            row("", "MALO", "", "", "CAJOTA", "TALVEZ"), row("Frijol", "FRI", "", "", "KILO", "SI", "", "Granos")).joinToString("\n")
        vm.dispatch(ProductAction.ValidateImport(csv.encodeToByteArray(), "catalogo.csv"))
        val preview = (effect() as ProductEffect.ShowImportPreview).validation
        // Arroz SOS and Frijol are valid and the nameless row is the one error, with all of that
        // row's problems listed together.
        assertEquals(listOf(2, 1), listOf(preview.validRows, preview.errorRows))
        val bad = preview.rows.single { it.status == "ERROR" }
        assertTrue("El nombre del producto es obligatorio" in bad.errors && bad.errors.any { it.startsWith("Unidad base inválida") })

        vm.dispatch(ProductAction.ConfirmImport(preview.importId))
        val result = (effect() as ProductEffect.ShowImportResult).result
        // The row matched by the existing SKU ARR counts as an update and FRI as created; the
        // rejected row is not counted again on confirm.
        assertEquals(listOf(1, 1, 0), listOf(result.created, result.updated, result.errors))
        assertEquals("Arroz SOS", db.cachedProductQueries.selectBySku("ARR").executeAsOne().name)
        // No extra columns are kept on the free plan, so the new product has no extra data.
        assertNull(db.cachedProductQueries.selectBySku("FRI").executeAsOne().extra_data)
    }

    @Test
    fun `a description with a line break exports and imports back as one row`() {
        // The line break puts one field across two lines, yet the import finds one valid row and
        // no errors, so the export kept it inside a single row.
        repo.createProduct(request("Queso", "QSO").copy(description = "Fresco\nde rancho")).getOrThrow()
        vm.dispatch(ProductAction.ExportCatalog("csv", categoryName = "Mi Tienda"))
        vm.dispatch(ProductAction.ValidateImport((effect() as ProductEffect.DownloadFile).bytes, "catalogo.csv"))
        val preview = (effect() as ProductEffect.ShowImportPreview).validation
        assertEquals(listOf(1, 0), listOf(preview.validRows, preview.errorRows))
    }

    @Test
    fun `categories are created, renamed with an icon, refused when duplicated or in use, and deactivated`() {
        val cvm = CategoryViewModel(repo, scope)
        val dialogs = Channel<DialogEvent>(Channel.UNLIMITED)
        scope.launch { cvm.events.collect { dialogs.send(it) } }
        cvm.dispatch(CategoryIntent.CreateCategory(CreateCategoryRequest("Bebidas", null, "bebidas")))
        cvm.dispatch(CategoryIntent.CreateCategory(CreateCategoryRequest("Lácteos", "Leche y quesos", null)))
        // The same name as Bebidas apart from spaces and case, so it is refused and the list keeps
        // two categories.
        cvm.dispatch(CategoryIntent.CreateCategory(CreateCategoryRequest(" bebidas ", null, null)))
        val list = (cvm.state.value as CategoryState.CategoryList).categories
        assertEquals(listOf("Bebidas", "Lácteos"), list.map { it.name })
        // Drains every dialog event received so far and returns the last; it throws when none is
        // waiting.
        fun shown() = generateSequence { dialogs.tryReceive().getOrNull() }.toList().last()
        assertEquals(DialogEvent.ShowError("Ya existe una categoría con ese nombre"), shown())

        val lacteos = list[1]
        cvm.dispatch(CategoryIntent.UpdateCategory(lacteos.id, UpdateCategoryRequest(name = "Lácteos y huevo", icon = "lacteos")))
        assertEquals("lacteos", db.cachedCategoryQueries.selectById(lacteos.id).executeAsOne().icon)

        repo.createProduct(request("Leche", "LEC", categories = listOf(lacteos.id))).getOrThrow()
        // Lácteos now has a product, so deactivating it is refused.
        cvm.dispatch(CategoryIntent.DeleteCategory(lacteos.id))
        assertTrue((shown() as DialogEvent.ShowError).message.startsWith("No puedes desactivar esta categoría"))
        val bebidas = list[0]
        cvm.dispatch(CategoryIntent.DeleteCategory(bebidas.id))
        // Deleting an unused category deactivates it: the row stays, with is_active 0.
        assertEquals(0L, db.cachedCategoryQueries.selectById(bebidas.id).executeAsOne().is_active)
        // Creating, renaming and deactivating still leave one pending upsert per category.
        assertEquals(2, queued().count { it == "CATEGORY_UPSERTED" })
    }

    @Test
    fun `custom units and custom base units are stored and queued`() {
        val units = CustomUnitRepository(db) { "t1" }
        // The name is stored trimmed, with a factor of 12 to PIEZA.
        val caja = units.createCustomUnit(null, " Caja ", "PIEZA", 12.0)
        assertEquals(listOf("Caja" to 12.0), units.listActive().map { it.name to it.factor })
        units.deactivateCustomUnit(caja)
        assertTrue(units.listActive().isEmpty())

        val bases = CustomBaseUnitRepository(db) { "t1" }
        // pieza is refused and returns null, while bulto is created.
        assertNull(bases.createCustomBaseUnit(null, "pieza"))
        assertTrue(bases.createCustomBaseUnit(null, "bulto") != null)
        assertEquals(1, bases.listActive().size)
        // Caja was created and then deactivated, yet only one custom-unit event is pending, next
        // to the one for bulto.
        assertEquals(listOf("CUSTOM_BASE_UNIT_UPSERTED", "CUSTOM_UNIT_UPSERTED"), queued().sorted())
    }
}
