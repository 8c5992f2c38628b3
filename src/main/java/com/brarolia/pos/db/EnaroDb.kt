/*
 * Declares the database entry point: one interface that exposes a queries object for each query
 * group and inherits transaction handling from Transacter. Callers build an instance by invoking
 * the companion with a SqlDriver, which delegates to the newInstance extension imported from the
 * composeApp package. The schema is read from the companion's Schema property, which comes from
 * the matching schema extension. That schema is typed with QueryResult.Value, SQLDelight's
 * synchronous result form, so creating or migrating it returns its result directly instead of
 * suspending.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.brarolia.pos.db.composeApp.schema
import com.brarolia.pos.db.composeApp.newInstance

/**
 * Each property exposes one group's queries. Transacter's transaction and transactionWithResult
 * are called directly on the database object.
 */
public interface EnaroDb : Transacter {
  public val abcReportQueries: AbcReportQueries

  public val adjustmentReportQueries: AdjustmentReportQueries

  public val appMetadataQueries: AppMetadataQueries

  public val authTokenQueries: AuthTokenQueries

  public val cachedAuditLogQueries: CachedAuditLogQueries

  public val cachedCategoryQueries: CachedCategoryQueries

  public val cachedPriceTierQueries: CachedPriceTierQueries

  public val cachedProductQueries: CachedProductQueries

  public val cachedProductCategoryQueries: CachedProductCategoryQueries

  public val cachedUnitConversionQueries: CachedUnitConversionQueries

  public val cachedUserQueries: CachedUserQueries

  public val cajaShiftQueries: CajaShiftQueries

  public val cartQueries: CartQueries

  public val cartLineQueries: CartLineQueries

  public val cashRegisterCloseQueries: CashRegisterCloseQueries

  public val customBaseUnitQueries: CustomBaseUnitQueries

  public val customUnitQueries: CustomUnitQueries

  public val customerQueries: CustomerQueries

  public val customerReportQueries: CustomerReportQueries

  public val daySealQueries: DaySealQueries

  public val deadStockReportQueries: DeadStockReportQueries

  /**
   * Discount report queries over completed sales and their line items, filtered by an inclusive
   * creation-time range.
   */
  public val discountsReportQueries: DiscountsReportQueries

  public val entitlementLicenseQueries: EntitlementLicenseQueries

  public val eventQueueQueries: EventQueueQueries

  public val folioSequenceQueries: FolioSequenceQueries

  public val inventoryLotQueries: InventoryLotQueries

  public val inventoryMovementQueries: InventoryMovementQueries

  public val inventoryReportQueries: InventoryReportQueries

  public val lotConsumptionQueries: LotConsumptionQueries

  public val operationalDashboardQueries: OperationalDashboardQueries

  public val operationsReportQueries: OperationsReportQueries

  public val paymentQueries: PaymentQueries

  public val periodComparisonReportQueries: PeriodComparisonReportQueries

  public val productActiveLotQueries: ProductActiveLotQueries

  public val profitReportQueries: ProfitReportQueries

  public val promotionQueries: PromotionQueries

  public val purchaseQueries: PurchaseQueries

  public val purchaseItemQueries: PurchaseItemQueries

  public val purchaseReportQueries: PurchaseReportQueries

  public val quickSaleQueries: QuickSaleQueries

  public val receptionQueries: ReceptionQueries

  public val receptionItemQueries: ReceptionItemQueries

  public val reorderReportQueries: ReorderReportQueries

  public val returnsReportQueries: ReturnsReportQueries

  public val saleQueries: SaleQueries

  public val saleItemQueries: SaleItemQueries

  public val saleReturnQueries: SaleReturnQueries

  public val saleReturnItemQueries: SaleReturnItemQueries

  public val salesByUnitReportQueries: SalesByUnitReportQueries

  public val salesReportQueries: SalesReportQueries

  public val stockLevelQueries: StockLevelQueries

  public val supplierQueries: SupplierQueries

  public val tenantQueries: TenantQueries

  public val wholesaleRetailReportQueries: WholesaleRetailReportQueries

  public companion object {
    /**
     * A getter with no backing field, so the imported schema extension is called again on every
     * access.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = EnaroDb::class.schema

    /**
     * Operator invoke lets callers write EnaroDb(driver) as if calling a constructor, even though
     * EnaroDb is an interface.
     */
    public operator fun invoke(driver: SqlDriver): EnaroDb = EnaroDb::class.newInstance(driver)
  }
}
