/*
 * Defines the local SQL store for sales, payments, inventory lots, purchases, returns and
 * cash-register shifts, and wires it to SQLDelight. EnaroDbImpl hands one SqlDriver both to the
 * transaction support it inherits from TransacterImpl and to every query group. The nested Schema
 * object builds the tables and indexes. That driver is the only state the class shares, so work
 * done through several groups inside one transaction runs on the same connection. Schema.create
 * has to run on a database before queries against its tables can succeed. Schema reports version 1
 * and its migrate step runs nothing, so create is the only code here that changes the database's
 * structure.
 */
package com.brarolia.pos.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.brarolia.pos.db.AbcReportQueries
import com.brarolia.pos.db.AdjustmentReportQueries
import com.brarolia.pos.db.AppMetadataQueries
import com.brarolia.pos.db.AuthTokenQueries
import com.brarolia.pos.db.CachedAuditLogQueries
import com.brarolia.pos.db.CachedCategoryQueries
import com.brarolia.pos.db.CachedPriceTierQueries
import com.brarolia.pos.db.CachedProductCategoryQueries
import com.brarolia.pos.db.CachedProductQueries
import com.brarolia.pos.db.CachedUnitConversionQueries
import com.brarolia.pos.db.CachedUserQueries
import com.brarolia.pos.db.CajaShiftQueries
import com.brarolia.pos.db.CartLineQueries
import com.brarolia.pos.db.CartQueries
import com.brarolia.pos.db.CashRegisterCloseQueries
import com.brarolia.pos.db.CustomBaseUnitQueries
import com.brarolia.pos.db.CustomUnitQueries
import com.brarolia.pos.db.CustomerQueries
import com.brarolia.pos.db.CustomerReportQueries
import com.brarolia.pos.db.DaySealQueries
import com.brarolia.pos.db.DeadStockReportQueries
import com.brarolia.pos.db.DiscountsReportQueries
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.EntitlementLicenseQueries
import com.brarolia.pos.db.EventQueueQueries
import com.brarolia.pos.db.FolioSequenceQueries
import com.brarolia.pos.db.InventoryLotQueries
import com.brarolia.pos.db.InventoryMovementQueries
import com.brarolia.pos.db.InventoryReportQueries
import com.brarolia.pos.db.LotConsumptionQueries
import com.brarolia.pos.db.OperationalDashboardQueries
import com.brarolia.pos.db.OperationsReportQueries
import com.brarolia.pos.db.PaymentQueries
import com.brarolia.pos.db.PeriodComparisonReportQueries
import com.brarolia.pos.db.ProductActiveLotQueries
import com.brarolia.pos.db.ProfitReportQueries
import com.brarolia.pos.db.PromotionQueries
import com.brarolia.pos.db.PurchaseItemQueries
import com.brarolia.pos.db.PurchaseQueries
import com.brarolia.pos.db.PurchaseReportQueries
import com.brarolia.pos.db.QuickSaleQueries
import com.brarolia.pos.db.ReceptionItemQueries
import com.brarolia.pos.db.ReceptionQueries
import com.brarolia.pos.db.ReorderReportQueries
import com.brarolia.pos.db.ReturnsReportQueries
import com.brarolia.pos.db.SaleItemQueries
import com.brarolia.pos.db.SaleQueries
import com.brarolia.pos.db.SaleReturnItemQueries
import com.brarolia.pos.db.SaleReturnQueries
import com.brarolia.pos.db.SalesByUnitReportQueries
import com.brarolia.pos.db.SalesReportQueries
import com.brarolia.pos.db.StockLevelQueries
import com.brarolia.pos.db.SupplierQueries
import com.brarolia.pos.db.TenantQueries
import com.brarolia.pos.db.WholesaleRetailReportQueries

import kotlin.Unit

/**
 * Builds every query group eagerly in the constructor from the same driver that TransacterImpl
 * receives. Because the driver is shared, transaction { } from TransacterImpl wraps calls made
 * through any of these properties. For example, a write through saleQueries and another through
 * paymentQueries in one transaction commit or roll back together. All properties are read-only
 * vals, so an instance never swaps a query group or its driver after construction.
 */
internal class EnaroDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), EnaroDb {
  /**
   * Each property overrides a member of EnaroDb, so a new query group needs a declaration there as
   * well as a property here constructed from driver.
   */
  public override val abcReportQueries: AbcReportQueries = AbcReportQueries(driver)

  public override val adjustmentReportQueries: AdjustmentReportQueries =
      AdjustmentReportQueries(driver)

  public override val appMetadataQueries: AppMetadataQueries = AppMetadataQueries(driver)

  public override val authTokenQueries: AuthTokenQueries = AuthTokenQueries(driver)

  public override val cachedAuditLogQueries: CachedAuditLogQueries = CachedAuditLogQueries(driver)

  public override val cachedCategoryQueries: CachedCategoryQueries = CachedCategoryQueries(driver)

  public override val cachedPriceTierQueries: CachedPriceTierQueries = CachedPriceTierQueries(driver)

  public override val cachedProductQueries: CachedProductQueries = CachedProductQueries(driver)

  public override val cachedProductCategoryQueries: CachedProductCategoryQueries =
      CachedProductCategoryQueries(driver)

  public override val cachedUnitConversionQueries: CachedUnitConversionQueries =
      CachedUnitConversionQueries(driver)

  public override val cachedUserQueries: CachedUserQueries = CachedUserQueries(driver)

  public override val cajaShiftQueries: CajaShiftQueries = CajaShiftQueries(driver)

  public override val cartQueries: CartQueries = CartQueries(driver)

  public override val cartLineQueries: CartLineQueries = CartLineQueries(driver)

  public override val cashRegisterCloseQueries: CashRegisterCloseQueries =
      CashRegisterCloseQueries(driver)

  public override val customBaseUnitQueries: CustomBaseUnitQueries = CustomBaseUnitQueries(driver)

  public override val customUnitQueries: CustomUnitQueries = CustomUnitQueries(driver)

  public override val customerQueries: CustomerQueries = CustomerQueries(driver)

  public override val customerReportQueries: CustomerReportQueries = CustomerReportQueries(driver)

  public override val daySealQueries: DaySealQueries = DaySealQueries(driver)

  public override val deadStockReportQueries: DeadStockReportQueries = DeadStockReportQueries(driver)

  public override val discountsReportQueries: DiscountsReportQueries = DiscountsReportQueries(driver)

  public override val entitlementLicenseQueries: EntitlementLicenseQueries =
      EntitlementLicenseQueries(driver)

  public override val eventQueueQueries: EventQueueQueries = EventQueueQueries(driver)

  public override val folioSequenceQueries: FolioSequenceQueries = FolioSequenceQueries(driver)

  public override val inventoryLotQueries: InventoryLotQueries = InventoryLotQueries(driver)

  public override val inventoryMovementQueries: InventoryMovementQueries =
      InventoryMovementQueries(driver)

  public override val inventoryReportQueries: InventoryReportQueries = InventoryReportQueries(driver)

  public override val lotConsumptionQueries: LotConsumptionQueries = LotConsumptionQueries(driver)

  public override val operationalDashboardQueries: OperationalDashboardQueries =
      OperationalDashboardQueries(driver)

  public override val operationsReportQueries: OperationsReportQueries =
      OperationsReportQueries(driver)

  public override val paymentQueries: PaymentQueries = PaymentQueries(driver)

  public override val periodComparisonReportQueries: PeriodComparisonReportQueries =
      PeriodComparisonReportQueries(driver)

  public override val productActiveLotQueries: ProductActiveLotQueries =
      ProductActiveLotQueries(driver)

  public override val profitReportQueries: ProfitReportQueries = ProfitReportQueries(driver)

  public override val promotionQueries: PromotionQueries = PromotionQueries(driver)

  public override val purchaseQueries: PurchaseQueries = PurchaseQueries(driver)

  public override val purchaseItemQueries: PurchaseItemQueries = PurchaseItemQueries(driver)

  public override val purchaseReportQueries: PurchaseReportQueries = PurchaseReportQueries(driver)

  public override val quickSaleQueries: QuickSaleQueries = QuickSaleQueries(driver)

  public override val receptionQueries: ReceptionQueries = ReceptionQueries(driver)

  public override val receptionItemQueries: ReceptionItemQueries = ReceptionItemQueries(driver)

  public override val reorderReportQueries: ReorderReportQueries = ReorderReportQueries(driver)

  public override val returnsReportQueries: ReturnsReportQueries = ReturnsReportQueries(driver)

  public override val saleQueries: SaleQueries = SaleQueries(driver)

  public override val saleItemQueries: SaleItemQueries = SaleItemQueries(driver)

  public override val saleReturnQueries: SaleReturnQueries = SaleReturnQueries(driver)

  public override val saleReturnItemQueries: SaleReturnItemQueries = SaleReturnItemQueries(driver)

  public override val salesByUnitReportQueries: SalesByUnitReportQueries =
      SalesByUnitReportQueries(driver)

  public override val salesReportQueries: SalesReportQueries = SalesReportQueries(driver)

  public override val stockLevelQueries: StockLevelQueries = StockLevelQueries(driver)

  public override val supplierQueries: SupplierQueries = SupplierQueries(driver)

  public override val tenantQueries: TenantQueries = TenantQueries(driver)

  public override val wholesaleRetailReportQueries: WholesaleRetailReportQueries =
      WholesaleRetailReportQueries(driver)

  /**
   * Implements SqlSchema with the synchronous QueryResult.Value wrapper, so create and migrate
   * finish their work before returning and hand back QueryResult.Unit rather than a deferred
   * result.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The same fixed 1 for every database. Drivers that track schema versions compare this number
    // with the one stored in the database to choose between create and migrate, so raising it only
    // matters if migrate gains statements for that step.
    public override val version: Long
      get() = 1

    // Runs the table statements first and the index statements after them, since each index needs
    // its table to exist already. IF NOT EXISTS on every statement makes a second call on the same
    // database a no-op rather than an error. It also means an existing table keeps its old
    // columns, so a column added to a definition here reaches only databases where that table did
    // not exist yet.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each call passes null as identifier, so the driver does not cache the prepared statement,
      // and 0 parameters with no binder, since none of these statements has placeholders.
      // trimMargin strips the indentation up to each '|' along with the blank first and last
      // lines, so the driver receives plain multi-line SQL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS app_metadata (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // id is the primary key with default 1, so an insert that omits id always lands on row 1,
      // and a second such insert hits the key instead of adding a row. The token, expiry and
      // tenant columns have no defaults and must be given on every insert. The user and role
      // columns fall back to their defaults when left out.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS auth_token (
          |    id               INTEGER NOT NULL PRIMARY KEY DEFAULT 1,
          |    access_token     TEXT NOT NULL,
          |    refresh_token    TEXT NOT NULL,
          |    expires_at       INTEGER NOT NULL,
          |    tenant_id        TEXT NOT NULL,
          |    tenant_slug      TEXT NOT NULL,
          |    user_id          TEXT NOT NULL DEFAULT '',
          |    user_name        TEXT NOT NULL DEFAULT '',
          |    user_email       TEXT NOT NULL DEFAULT '',
          |    role_id          TEXT NOT NULL DEFAULT '',
          |    role_name        TEXT NOT NULL DEFAULT '',
          |    role_permissions TEXT NOT NULL DEFAULT '',
          |    -- Versionado de permisos (huella opaca del rol+permisos al momento del login/refresco). Se compara
          |    -- contra el header del servidor para refrescar permisos en caliente sin reiniciar ni re-login.
          |    perms_version    TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // entity_id, before_data, after_data and ip_address are the only nullable columns.
      // created_at is TEXT, so ordering by it is a string comparison that matches time order only
      // when every value uses one fixed-width format.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_audit_log (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    user_id     TEXT NOT NULL,
          |    user_name   TEXT NOT NULL,
          |    action      TEXT NOT NULL,
          |    entity_type TEXT NOT NULL,
          |    entity_id   TEXT,
          |    before_data TEXT,
          |    after_data  TEXT,
          |    ip_address  TEXT,
          |    created_at  TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // is_active is an INTEGER flag defaulting to 1, so a category inserted without it counts as
      // active. The link to products lives in cached_product_category, not here.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_category (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    name        TEXT NOT NULL,
          |    description TEXT,
          |    icon        TEXT,
          |    is_active   INTEGER NOT NULL DEFAULT 1,
          |    updated_at  TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Quantities and price_per_unit are REAL, so unlike the _cents columns elsewhere they are
      // floating-point values. max_quantity is nullable while min_quantity is required. product_id
      // carries no foreign key, so nothing at the database level ties a tier to a cached_product
      // row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_price_tier (
          |    id              TEXT NOT NULL PRIMARY KEY,
          |    product_id      TEXT NOT NULL,
          |    min_quantity    REAL NOT NULL,
          |    max_quantity    REAL,
          |    price_per_unit  REAL NOT NULL
          |)
          """.trimMargin(), 0)
      // sku is required but not UNIQUE, and barcode is nullable, so the schema accepts repeated
      // SKUs or barcodes. sells_by_weight and is_active are INTEGER flags defaulting to 0 and 1,
      // and min_stock defaults to 0 when left out.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_product (
          |    id              TEXT NOT NULL PRIMARY KEY,
          |    name            TEXT NOT NULL,
          |    sku             TEXT NOT NULL,
          |    barcode         TEXT,
          |    description     TEXT,
          |    base_unit       TEXT NOT NULL,
          |    sells_by_weight INTEGER NOT NULL DEFAULT 0,
          |    min_stock       REAL NOT NULL DEFAULT 0,
          |    is_active       INTEGER NOT NULL DEFAULT 1,
          |    image_url       TEXT,
          |    updated_at      TEXT NOT NULL,
          |    extra_data      TEXT
          |)
          """.trimMargin(), 0)
      // The composite key makes each product and category pair unique. Inserting (P1, C1) twice
      // fails on the key, while (P1, C1) and (P1, C2) both fit, so one product can belong to
      // several categories.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_product_category (
          |    product_id  TEXT NOT NULL,
          |    category_id TEXT NOT NULL,
          |    PRIMARY KEY(product_id, category_id)
          |)
          """.trimMargin(), 0)
      // factor is a required REAL. No uniqueness covers (product_id, from_unit, to_unit), so the
      // schema accepts more than one conversion for the same pair of units.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_unit_conversion (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    product_id  TEXT NOT NULL,
          |    from_unit   TEXT NOT NULL,
          |    to_unit     TEXT NOT NULL,
          |    factor      REAL NOT NULL
          |)
          """.trimMargin(), 0)
      // is_active defaults to 1, and last_login is the only nullable column.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_user (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    name        TEXT NOT NULL,
          |    email       TEXT NOT NULL,
          |    role_id     TEXT NOT NULL,
          |    role_name   TEXT NOT NULL,
          |    is_active   INTEGER NOT NULL DEFAULT 1,
          |    last_login  TEXT
          |)
          """.trimMargin(), 0)
      // opening_fund_cents is a required INTEGER, so a shift always records its starting cash in
      // whole cents, for example 50000 for 500.00. Which shift counts as open is enforced further
      // down by the partial unique index idx_caja_shift_open, not by this table definition.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS caja_shift (
          |    id                 TEXT NOT NULL PRIMARY KEY,
          |    tenant_id          TEXT NOT NULL,
          |    branch_id          TEXT NOT NULL,
          |    register_id        TEXT NOT NULL,
          |    business_date      TEXT NOT NULL,           -- 'YYYY-MM-DD' local al abrir
          |    cashier_user_id    TEXT NOT NULL,
          |    cashier_name       TEXT NOT NULL,
          |    opening_fund_cents INTEGER NOT NULL,
          |    opened_at          TEXT NOT NULL,           -- Instant ISO
          |    status             TEXT NOT NULL,           -- 'OPEN' | 'CLOSED'
          |    closed_at          TEXT,                    -- NULL mientras OPEN
          |    cash_close_id      TEXT,                    -- FK -> cash_register_close.id al cerrar
          |    created_at         TEXT NOT NULL,
          |    updated_at         TEXT NOT NULL,
          |    synced_at          TEXT
          |)
          """.trimMargin(), 0)
      // slot defaults to 1, so a row inserted without it takes slot 1 even when another cart on
      // the same branch and register already holds slot 1.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cart (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    branch_id   TEXT NOT NULL,
          |    register_id TEXT NOT NULL,
          |    user_id     TEXT NOT NULL,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    -- Varias ventas a la vez: una fila de `cart` YA era una venta; lo unico que fingia "una sola"
          |    -- era el LIMIT 1 de selectActiveCart (borrado). slot = posicion de la pestana (1..MAX_OPEN_SALES);
          |    -- customer_id = cliente MOD-31 ligado a ESTA venta (espejo de sale.customer_id), que antes vivia
          |    -- en un remember de PosScreen y se perdia al ir al Corte y volver.
          |    --
          |    -- SIN indice UNIQUE(branch_id, register_id, slot) a proposito: `ensureColumns` (migracion local)
          |    -- solo hace ALTER TABLE ADD COLUMN, no crea indices, asi que el UNIQUE solo existiria en
          |    -- instalaciones nuevas => dos verdades. La unicidad del slot se garantiza en codigo
          |    -- (CartManager.nextFreeSlot sobre selectAllByBranchRegister), igual que antes la garantizaba el LIMIT 1.
          |    slot        INTEGER NOT NULL DEFAULT 1,
          |    customer_id TEXT
          |)
          """.trimMargin(), 0)
      // ON DELETE CASCADE removes a cart's lines when the cart row is deleted, provided the
      // connection has foreign key enforcement switched on. Prices and totals are INTEGER cents
      // while both quantities are REAL. The schema does not check that line_total_cents matches
      // quantity times unit_price_cents.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cart_line (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    cart_id             TEXT NOT NULL,
          |    product_id          TEXT NOT NULL,
          |    product_name        TEXT NOT NULL,
          |    sku                 TEXT NOT NULL,
          |    base_unit           TEXT NOT NULL,
          |    selected_unit       TEXT NOT NULL,
          |    quantity            REAL NOT NULL,
          |    quantity_in_base    REAL NOT NULL,
          |    unit_price_cents    INTEGER NOT NULL,
          |    line_total_cents    INTEGER NOT NULL,
          |    tier_applied        TEXT,
          |    sort_order          INTEGER NOT NULL,
          |    created_at          TEXT NOT NULL,
          |    FOREIGN KEY (cart_id) REFERENCES cart(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // folio is UNIQUE, so the database rejects a second close with the same folio.
      // cash_difference_cents is stored, not computed, so whatever writes the row must keep it
      // consistent with the counted and theoretical amounts. The refund and opening-fund columns
      // become 0 when an insert omits them.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cash_register_close (
          |    id                          TEXT NOT NULL PRIMARY KEY,
          |    folio                       TEXT NOT NULL UNIQUE,
          |    user_id                     TEXT NOT NULL,
          |    register_id                 TEXT NOT NULL,
          |    branch_id                   TEXT NOT NULL,
          |    opened_at                   TEXT NOT NULL,
          |    closed_at                   TEXT NOT NULL,
          |    cash_theoretical_cents      INTEGER NOT NULL,
          |    cash_counted_cents          INTEGER NOT NULL,
          |    cash_difference_cents       INTEGER NOT NULL,
          |    card_total_cents            INTEGER NOT NULL,
          |    transfer_total_cents        INTEGER NOT NULL,
          |    grand_total_cents           INTEGER NOT NULL,
          |    sales_count                 INTEGER NOT NULL,
          |    -- MOD-26: devoluciones del turno (reembolsos). cash resta del efectivo teorico; card/transfer informativos.
          |    refunds_cash_total_cents     INTEGER NOT NULL DEFAULT 0,
          |    refunds_card_total_cents     INTEGER NOT NULL DEFAULT 0,
          |    refunds_transfer_total_cents INTEGER NOT NULL DEFAULT 0,
          |    refunds_count                INTEGER NOT NULL DEFAULT 0,
          |    -- MOD-32: turno de caja. opening_fund_cents = fondo con el que abrio el turno (0 = corte pre-MOD-32).
          |    opening_fund_cents           INTEGER NOT NULL DEFAULT 0,
          |    shift_id                     TEXT,
          |    business_date                TEXT,
          |    notes                       TEXT,
          |    created_at                  TEXT NOT NULL,
          |    synced_at                   TEXT
          |)
          """.trimMargin(), 0)
      // is_active defaults to 1 and updated_at is required. name carries no uniqueness constraint.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS custom_base_unit (
          |    id         TEXT NOT NULL PRIMARY KEY,
          |    name       TEXT NOT NULL,
          |    is_active  INTEGER NOT NULL DEFAULT 1,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Each custom unit stores its own base_unit and a required REAL factor. base_unit is plain
      // TEXT with no foreign key to custom_base_unit.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS custom_unit (
          |    id         TEXT NOT NULL PRIMARY KEY,
          |    name       TEXT NOT NULL,
          |    base_unit  TEXT NOT NULL,
          |    factor     REAL NOT NULL,
          |    is_active  INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // phone and phone_normalized are separate columns, and the uniqueness rule in
      // idx_customer_phone further down applies only to phone_normalized. So two customers whose
      // raw phone strings differ but normalize to the same value cannot coexist in one tenant.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS customer (
          |    id               TEXT NOT NULL PRIMARY KEY,
          |    tenant_id        TEXT NOT NULL,
          |    name             TEXT NOT NULL,
          |    phone            TEXT,
          |    phone_normalized TEXT,
          |    email            TEXT,
          |    notes            TEXT,
          |    is_active        INTEGER NOT NULL DEFAULT 1,
          |    created_at       TEXT NOT NULL,
          |    updated_at       TEXT NOT NULL,
          |    synced_at        TEXT
          |)
          """.trimMargin(), 0)
      // The composite key allows one seal per register per business_date. Writing the same pair
      // again has to update the existing row, since a plain insert would hit the key.
      // documents_expected and documents_present default to 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS day_seal (
          |    business_date      TEXT NOT NULL,
          |    register_id        TEXT NOT NULL,
          |    branch_id          TEXT NOT NULL,
          |    tenant_id          TEXT NOT NULL,
          |    close_id           TEXT NOT NULL,
          |    status             TEXT NOT NULL,
          |    sealed_at          TEXT,
          |    verified_at        TEXT,
          |    documents_expected INTEGER NOT NULL DEFAULT 0,
          |    documents_present  INTEGER NOT NULL DEFAULT 0,
          |    -- El acuse completo tal como llego (DaySealAckDto serializado). Se guarda entero para
          |    -- poder detallar POR FAMILIA que falto sin inventar un esquema paralelo.
          |    ack_json           TEXT,
          |    updated_at         TEXT NOT NULL,
          |    PRIMARY KEY (business_date, register_id)
          |)
          """.trimMargin(), 0)
      // tenant_id is the primary key, so each tenant has at most one stored license row.
      // expires_at and updated_at are INTEGER, unlike the TEXT timestamps in most other tables.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS entitlement_license (
          |    tenant_id   TEXT NOT NULL PRIMARY KEY,
          |    token       TEXT NOT NULL,    -- JWS RS256 firmado por el backend (fuente de verdad)
          |    plan        TEXT NOT NULL,    -- cache legible del plan (no se confía para gating)
          |    features    TEXT NOT NULL,    -- cache JSON de features efectivos (no se confía para gating)
          |    expires_at  INTEGER,          -- epoch millis; null = sin expiración
          |    updated_at  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // A row inserted with only the required columns starts with status 'PENDING', retry_count 0,
      // max_retries 10 and is_create 0. next_retry_at is TEXT and sits after status in
      // idx_eq_next_retry, so comparing it with a time orders correctly only when every value
      // shares one format.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS event_queue (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    event_type          TEXT NOT NULL,
          |    payload             TEXT NOT NULL,
          |    status              TEXT NOT NULL DEFAULT 'PENDING',
          |    retry_count         INTEGER NOT NULL DEFAULT 0,
          |    max_retries         INTEGER NOT NULL DEFAULT 10,
          |    created_at          TEXT NOT NULL,
          |    last_attempt_at     TEXT,
          |    next_retry_at       TEXT,
          |    error_message       TEXT,
          |    -- Dueño del evento. La BD local es por-equipo (1 equipo = 1 negocio), pero si el equipo se
          |    -- desvincula/re-vincula, el drenado jamás debe enviar eventos de un tenant con el JWT de otro.
          |    -- '' = fila legada anterior a la columna; se rellena vía backfillTenantId al vincular.
          |    tenant_id           TEXT NOT NULL DEFAULT '',
          |    -- REL-09: familia + coalescing de eventos de ESTADO (last-write-wins por entidad).
          |    -- entity_id NULL = evento LEDGER (append-only: ventas, movimientos…) que NUNCA coalesce.
          |    -- is_create=1 marca un alta creada offline y aún no sincronizada: un *_DELETED sobre ella
          |    -- cancela ambos (jamás existió para el server).
          |    entity_id           TEXT,
          |    is_create           INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Holds one counter row per (branch_id, register_id), and last_number starts at 0 when
      // inserted without a value. If a caller reads last_number and writes it back as separate
      // steps, both steps need one transaction so two documents on the same register do not get
      // the same number.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS folio_sequence (
          |    branch_id           TEXT NOT NULL,
          |    register_id         TEXT NOT NULL,
          |    last_number         INTEGER NOT NULL DEFAULT 0,
          |    updated_at          TEXT NOT NULL,
          |    PRIMARY KEY (branch_id, register_id)
          |)
          """.trimMargin(), 0)
      // Two indexes further down serve this table. idx_lot_product_fifo lists a product's lots by
      // received_at and then created_at. idx_lot_product_open holds only lots whose
      // quantity_remaining is above 0. Because quantities are REAL, repeated subtraction can leave
      // a tiny positive remainder such as 0.0000001, which still counts as open under that index.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS inventory_lot (
          |    id                 TEXT NOT NULL PRIMARY KEY,
          |    product_id         TEXT NOT NULL,
          |    source_movement_id TEXT,              -- NULL solo para INITIAL
          |    source_type        TEXT NOT NULL,     -- PURCHASE|ADJUSTMENT_IN|RETURN|INITIAL
          |    unit_cost_cents    INTEGER NOT NULL,  -- 0 = desconocido (ver flag)
          |    cost_is_estimated  INTEGER NOT NULL DEFAULT 0,
          |    quantity_initial   REAL NOT NULL,     -- unidad base
          |    quantity_remaining REAL NOT NULL,
          |    base_unit          TEXT NOT NULL,
          |    received_at        TEXT NOT NULL,     -- orden FIFO
          |    created_at         TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // stock_before and stock_after are stored on each row, so every movement keeps the stock
      // snapshot it saw. For an incoming 3 on a stock of 10, a consistent row holds 10 and 13, but
      // the schema itself does not enforce that arithmetic. folio is required here but, unlike
      // sale and purchase, not UNIQUE.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS inventory_movement (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    folio               TEXT NOT NULL,
          |    tenant_id           TEXT NOT NULL,
          |    branch_id           TEXT NOT NULL,
          |    product_id          TEXT NOT NULL,
          |    product_name        TEXT NOT NULL,
          |    sku                 TEXT,
          |    movement_type       TEXT NOT NULL,
          |    direction           TEXT NOT NULL,
          |    quantity            REAL NOT NULL,
          |    unit                TEXT NOT NULL,
          |    quantity_base       REAL NOT NULL,
          |    base_unit           TEXT NOT NULL,
          |    stock_before        REAL NOT NULL,
          |    stock_after         REAL NOT NULL,
          |    cost_per_unit_cents INTEGER,
          |    reference           TEXT,
          |    notes               TEXT,
          |    sale_id             TEXT,
          |    sale_item_id        TEXT,
          |    user_id             TEXT NOT NULL,
          |    created_at          TEXT NOT NULL,
          |    synced_at           TEXT
          |)
          """.trimMargin(), 0)
      // A consumption links to a lot, a movement and a sale item only through plain TEXT columns
      // with no foreign keys, so deleting any of those rows leaves these rows in place. The five
      // indexes further down let lookups start from sale item, sale, lot, movement or consumed_at.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS lot_consumption (
          |    id              TEXT NOT NULL PRIMARY KEY,
          |    lot_id          TEXT,               -- NULL = estimada
          |    product_id      TEXT NOT NULL,
          |    movement_id     TEXT,               -- inventory_movement origen (NULL solo en reversa por void)
          |    sale_id         TEXT,
          |    sale_item_id    TEXT,
          |    quantity        REAL NOT NULL,      -- unidad base; negativa = reversa
          |    unit_cost_cents INTEGER NOT NULL,   -- snapshot del lote (o estimado)
          |    is_estimated    INTEGER NOT NULL DEFAULT 0,
          |    consumed_at     TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // sale is created later in this method. This still works because a foreign key's parent
      // table is resolved when rows are written, as SQLite does, not when the child table is
      // created. With enforcement on, a payment insert needs its sale row, and deleting the sale
      // removes its payments through the cascade.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS payment (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    sale_id             TEXT NOT NULL,
          |    method              TEXT NOT NULL,
          |    amount_cents        INTEGER NOT NULL,
          |    created_at          TEXT NOT NULL,
          |    FOREIGN KEY (sale_id) REFERENCES sale(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // product_id is the key, so a product has at most one active lot. Choosing another lot for
      // the same product has to replace or update this row rather than add one.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS product_active_lot (
          |    product_id     TEXT NOT NULL PRIMARY KEY,
          |    lot_id         TEXT NOT NULL,
          |    set_by_user_id TEXT,              -- quien la puso: mover el lote mueve la utilidad
          |    set_at         TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // starts_at, ends_at and the created, updated and deleted times are INTEGER numbers, not ISO
      // text. current_applications and current_discount_cents start at 0, while max_applications
      // and max_discount_cents are nullable. Setting deleted_at leaves the row in the table.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS promotion (
          |    id                      TEXT NOT NULL PRIMARY KEY,
          |    name                    TEXT NOT NULL,
          |    description             TEXT,
          |    discount_type           TEXT NOT NULL,     -- PERCENTAGE | FIXED_AMOUNT
          |    discount_value          REAL NOT NULL,
          |    scope                   TEXT NOT NULL,      -- PRODUCT | CATEGORY
          |    product_id              TEXT,
          |    category_id             TEXT,
          |    manual_status           TEXT NOT NULL,      -- DRAFT | PUBLISHED | PAUSED
          |    priority                INTEGER NOT NULL DEFAULT 0,
          |    starts_at               INTEGER NOT NULL,   -- epoch seconds
          |    ends_at                 INTEGER NOT NULL,   -- epoch seconds
          |    max_applications        INTEGER,
          |    max_discount_cents      INTEGER,
          |    current_applications    INTEGER NOT NULL DEFAULT 0,
          |    current_discount_cents  INTEGER NOT NULL DEFAULT 0,
          |    created_by              TEXT,
          |    created_at              INTEGER NOT NULL,
          |    updated_at              INTEGER NOT NULL,
          |    deleted_at              INTEGER
          |)
          """.trimMargin(), 0)
      // status defaults to 'DRAFT' and total_cost_cents to 0, so a purchase can be inserted before
      // any of its items exist. total_cost_cents is a stored figure that whatever writes
      // purchase_item rows must keep in step.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS purchase (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    folio               TEXT NOT NULL UNIQUE,
          |    tenant_id           TEXT NOT NULL,
          |    branch_id           TEXT NOT NULL,
          |    supplier_id         TEXT NOT NULL,
          |    supplier_name       TEXT,
          |    invoice_folio       TEXT NOT NULL,
          |    purchase_date       TEXT NOT NULL,
          |    status              TEXT NOT NULL DEFAULT 'DRAFT',
          |    total_cost_cents    INTEGER NOT NULL DEFAULT 0,
          |    user_id             TEXT NOT NULL,
          |    created_at          TEXT NOT NULL,
          |    synced_at           TEXT
          |)
          """.trimMargin(), 0)
      // Expected and received quantities are kept both in the chosen unit and in the base unit.
      // The received pair defaults to 0.0 and status to 'PENDING', so a new line starts with
      // nothing received.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS purchase_item (
          |    id                      TEXT NOT NULL PRIMARY KEY,
          |    purchase_id             TEXT NOT NULL,
          |    product_id              TEXT NOT NULL,
          |    product_name            TEXT,
          |    sku                     TEXT,
          |    expected_quantity       REAL NOT NULL,
          |    received_quantity       REAL NOT NULL DEFAULT 0.0,
          |    unit                    TEXT NOT NULL,
          |    base_unit               TEXT NOT NULL,
          |    quantity_expected_base  REAL NOT NULL,
          |    quantity_received_base  REAL NOT NULL DEFAULT 0.0,
          |    unit_cost_cents         INTEGER NOT NULL,
          |    line_total_cents        INTEGER NOT NULL,
          |    status                  TEXT NOT NULL DEFAULT 'PENDING'
          |)
          """.trimMargin(), 0)
      // product_id is the key, so a product can be pinned only once. position has no uniqueness,
      // so the schema alone would accept two products at the same position.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS quick_sale_pin (
          |    product_id  TEXT NOT NULL PRIMARY KEY,
          |    position    INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Same shape as quick_sale_pin with slot in place of position: one row per product, and no
      // constraint against repeated slot numbers.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS quick_sale_slot (
          |    product_id  TEXT NOT NULL PRIMARY KEY,
          |    slot        INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // folio is UNIQUE. purchase_id is a plain TEXT column indexed by idx_reception_purchase, so
      // one purchase can have several receptions.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS reception (
          |    id              TEXT NOT NULL PRIMARY KEY,
          |    folio           TEXT NOT NULL UNIQUE,
          |    purchase_id     TEXT NOT NULL,
          |    branch_id       TEXT NOT NULL,
          |    reception_date  TEXT NOT NULL,
          |    user_id         TEXT NOT NULL,
          |    created_at      TEXT NOT NULL,
          |    synced_at       TEXT
          |)
          """.trimMargin(), 0)
      // unit_cost_cents is nullable here, while purchase_item requires it. quantity_base is
      // required alongside received_quantity.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS reception_item (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    reception_id        TEXT NOT NULL,
          |    purchase_item_id    TEXT NOT NULL,
          |    product_id          TEXT NOT NULL,
          |    product_name        TEXT,
          |    received_quantity   REAL NOT NULL,
          |    unit                TEXT NOT NULL,
          |    quantity_base       REAL NOT NULL,
          |    unit_cost_cents     INTEGER
          |)
          """.trimMargin(), 0)
      // trimMargin keeps each line break, so the -- comment after customer_id ends at its own line
      // and the closing parenthesis on the next line still reaches the driver. status defaults to
      // 'COMPLETED', and discount_cents and change_cents to 0. The void columns and cash_close_id
      // stay NULL until written.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS sale (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    folio               TEXT NOT NULL UNIQUE,
          |    tenant_id           TEXT NOT NULL,
          |    branch_id           TEXT NOT NULL,
          |    register_id         TEXT NOT NULL,
          |    user_id             TEXT NOT NULL,
          |    status              TEXT NOT NULL DEFAULT 'COMPLETED',
          |    subtotal_cents      INTEGER NOT NULL,
          |    discount_cents      INTEGER NOT NULL DEFAULT 0,
          |    total_cents         INTEGER NOT NULL,
          |    change_cents        INTEGER NOT NULL DEFAULT 0,
          |    created_at          TEXT NOT NULL,
          |    synced_at           TEXT,
          |    voided_at           TEXT,
          |    void_reason         TEXT,
          |    voided_by_user_id   TEXT,
          |    cash_close_id       TEXT,
          |    customer_id         TEXT   -- MOD-31: cliente ligado (NULL = venta anonima)
          |)
          """.trimMargin(), 0)
      // quantity_returned starts at 0.0 and line_discount_cents at 0. With enforcement on, the
      // cascade drops a sale's items when the sale row is deleted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS sale_item (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    sale_id             TEXT NOT NULL,
          |    product_id          TEXT NOT NULL,
          |    product_name        TEXT NOT NULL,
          |    sku                 TEXT NOT NULL,
          |    base_unit           TEXT NOT NULL,
          |    selected_unit       TEXT NOT NULL,
          |    quantity            REAL NOT NULL,
          |    quantity_in_base    REAL NOT NULL,
          |    unit_price_cents    INTEGER NOT NULL,
          |    line_total_cents    INTEGER NOT NULL,
          |    quantity_returned   REAL NOT NULL DEFAULT 0.0,
          |    -- MOD-18: snapshot de la promocion aplicada al renglon (nullable; conserva historico).
          |    promotion_id        TEXT,
          |    promotion_name      TEXT,
          |    line_discount_cents INTEGER NOT NULL DEFAULT 0,
          |    -- B10: marca canónica del tramo aplicado ('WHOLESALE'/'RETAIL') congelada al vender; NULL = sin tramos
          |    -- o venta pre-B10. La BD local existente la gana vía applyLocalMigrations (SchemaMigrations.kt).
          |    tier_applied        TEXT,
          |    FOREIGN KEY (sale_id) REFERENCES sale(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // refund_amount_cents is required on every row, including when refund_method is NONE. The
      // schema does not check it against the sum of the item refunds in sale_return_item.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS sale_return (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    folio               TEXT NOT NULL UNIQUE,      -- DEV{branch}-C{reg}-N####
          |    sale_id             TEXT NOT NULL,
          |    sale_folio          TEXT NOT NULL,             -- snapshot para reportes/ticket
          |    tenant_id           TEXT NOT NULL,
          |    branch_id           TEXT NOT NULL,
          |    register_id         TEXT NOT NULL,
          |    user_id             TEXT NOT NULL,
          |    refund_method       TEXT NOT NULL,             -- CASH|CARD|TRANSFER|NONE
          |    refund_amount_cents INTEGER NOT NULL,
          |    reason_category     TEXT NOT NULL,             -- ReturnReasonCategory
          |    reason              TEXT NOT NULL,
          |    notes               TEXT,
          |    cash_close_id       TEXT,                      -- NULL = turno abierto
          |    created_at          TEXT NOT NULL,
          |    synced_at           TEXT
          |)
          """.trimMargin(), 0)
      // The foreign key to sale_return has no ON DELETE clause. With enforcement on, deleting a
      // return that still has items is therefore refused instead of removing them, unlike the
      // cascades on cart_line, payment and sale_item.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS sale_return_item (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    return_id           TEXT NOT NULL,
          |    sale_item_id        TEXT NOT NULL,
          |    product_id          TEXT NOT NULL,
          |    product_name        TEXT NOT NULL,
          |    sku                 TEXT,
          |    quantity            REAL NOT NULL,
          |    unit                TEXT NOT NULL,
          |    quantity_base       REAL NOT NULL,
          |    base_unit           TEXT NOT NULL,
          |    refund_amount_cents INTEGER NOT NULL,
          |    destination         TEXT NOT NULL,             -- RESTOCK|WASTE
          |    waste_category      TEXT,                      -- WasteCategory si destination=WASTE
          |    movement_id         TEXT NOT NULL,             -- inventory_movement RETURN/IN
          |    waste_movement_id   TEXT,                      -- inventory_movement WASTE/OUT (par)
          |    FOREIGN KEY (return_id) REFERENCES sale_return(id)
          |)
          """.trimMargin(), 0)
      // product_id is the key, so there is one stock row per product. quantity defaults to 0.0 and
      // minimum_stock may be NULL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cached_stock_level (
          |    product_id          TEXT NOT NULL PRIMARY KEY,
          |    quantity            REAL NOT NULL DEFAULT 0.0,
          |    unit                TEXT NOT NULL,
          |    minimum_stock       REAL,
          |    last_movement_at    TEXT,
          |    last_movement_type  TEXT,
          |    updated_at          TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // rfc and the contact columns are optional. name is indexed by idx_supplier_name but not
      // unique.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS supplier (
          |    id              TEXT NOT NULL PRIMARY KEY,
          |    name            TEXT NOT NULL,
          |    rfc             TEXT,
          |    phone           TEXT,
          |    email           TEXT,
          |    address         TEXT,
          |    contact_name    TEXT,
          |    notes           TEXT,
          |    is_active       INTEGER NOT NULL DEFAULT 1,
          |    created_at      TEXT NOT NULL,
          |    updated_at      TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // plan defaults to 'FREE' when an insert leaves it out. slug has no uniqueness constraint.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS tenant (
          |    id              TEXT NOT NULL PRIMARY KEY,
          |    slug            TEXT NOT NULL,
          |    business_name   TEXT NOT NULL,
          |    plan            TEXT NOT NULL DEFAULT 'FREE'
          |)
          """.trimMargin(), 0)
      // Only rows whose status is exactly 'OPEN' enter this unique index, so at most one open
      // shift exists per (tenant_id, register_id). Opening a second shift on register R1 while one
      // is OPEN fails, whereas any number of 'CLOSED' rows may share R1. The match is
      // case-sensitive under the default collation, so a row stored as 'open' would not be
      // covered.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS idx_caja_shift_open
          |    ON caja_shift(tenant_id, register_id)
          |    WHERE status = 'OPEN'
          """.trimMargin(), 0)
      // Leads with the same two columns as the open-shift index and adds business_date, so lookups
      // of one register's shifts for a given date can use it.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_caja_shift_date
          |    ON caja_shift(tenant_id, register_id, business_date)
          """.trimMargin(), 0)
      // Not unique, so several carts can share one (branch_id, register_id), and all of them can
      // be read through this index.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cart_branch_register ON cart(branch_id, register_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cart_line_cart ON cart_line(cart_id)", 0)
      // The three-column key lets a search for an existing line with the same product and unit in
      // one cart use the index. It is not unique, so two such lines can still coexist.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cart_line_product ON cart_line(cart_id, product_id, selected_unit)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_crc_folio ON cash_register_close(folio)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_crc_branch_register ON cash_register_close(branch_id, register_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_crc_closed_at ON cash_register_close(closed_at)", 0)
      // Rows whose phone_normalized is NULL or empty stay outside this index, so any number of
      // customers without a phone are allowed. Two customers with the same non-empty value in one
      // tenant_id are rejected, while the same value under different tenants is accepted.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS idx_customer_phone
          |    ON customer(tenant_id, phone_normalized)
          |    WHERE phone_normalized IS NOT NULL AND phone_normalized != ''
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_customer_name ON customer(name)", 0)
      // Starts with tenant_id, which the day_seal primary key does not include, so per-tenant date
      // lookups get their own index.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_day_seal_tenant ON day_seal(tenant_id, business_date)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_eq_status ON event_queue(status)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_eq_next_retry ON event_queue(status, next_retry_at)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_eq_created ON event_queue(created_at)", 0)
      // Serves lookups of earlier rows for the same tenant and entity_id. Rows with entity_id NULL
      // are indexed too, but NULL never equals a value in a comparison, so an equality lookup on
      // entity_id never returns them.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_eq_entity ON event_queue(tenant_id, entity_id)", 0)
      // Orders a product's lots by received_at and then by created_at, so two lots with the same
      // received_at come out in creation order.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_lot_product_fifo ON inventory_lot(product_id, received_at, created_at)", 0)
      // Holds only lots whose quantity_remaining is above 0. As a lot is drawn down from 2.5 to 0
      // it leaves the index and open-lot lookups skip it. A lot that goes negative is excluded as
      // well.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_lot_product_open
          |    ON inventory_lot(product_id) WHERE quantity_remaining > 0
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_im_product ON inventory_movement(product_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_im_type ON inventory_movement(movement_type)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_im_created ON inventory_movement(created_at)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_lc_sale_item ON lot_consumption(sale_item_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_lc_sale ON lot_consumption(sale_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_lc_lot ON lot_consumption(lot_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_lc_movement ON lot_consumption(movement_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_lc_date ON lot_consumption(consumed_at)", 0)
      // Besides lookups of a sale's payments, this index covers the cascade from sale. Without it,
      // each parent delete would scan the whole child column.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_payment_sale ON payment(sale_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_payment_method ON payment(method)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_promotion_product ON promotion(product_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_promotion_category ON promotion(category_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_promotion_status ON promotion(manual_status)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_purchase_folio ON purchase(folio)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_purchase_supplier ON purchase(supplier_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_purchase_status ON purchase(status)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_purchase_date ON purchase(purchase_date)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pitem_purchase ON purchase_item(purchase_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pitem_product ON purchase_item(product_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_reception_purchase ON reception(purchase_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_ritem_reception ON reception_item(reception_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_folio ON sale(folio)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_branch ON sale(branch_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_status ON sale(status)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_created ON sale(created_at)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_branch_register ON sale(branch_id, register_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_cash_close ON sale(cash_close_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_customer ON sale(customer_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_si_sale ON sale_item(sale_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_si_product ON sale_item(product_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_return_sale ON sale_return(sale_id)", 0)
      // Ends with cash_close_id, so one register's returns can be filtered by close. That includes
      // the IS NULL case of returns not yet attached to a close.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_return_shift ON sale_return(branch_id, register_id, cash_close_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_return_date ON sale_return(created_at)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_return_item_return ON sale_return_item(return_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_return_item_sale_item ON sale_return_item(sale_item_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_csl_product ON cached_stock_level(product_id)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_supplier_name ON supplier(name)", 0)
      // create has no result to report, so it returns the shared QueryResult.Unit value.
      return QueryResult.Unit
    }

    // Returns at once: oldVersion, newVersion and callbacks are not read and no statement runs.
    // Moving version past 1 therefore changes nothing in an existing database until statements are
    // added here.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      return QueryResult.Unit
    }
  }
}
