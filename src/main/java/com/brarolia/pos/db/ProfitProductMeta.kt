package com.brarolia.pos.db

/**
 * Per-product enrichment for profit aggregation:
 * - category_name: any one linked category (LIMIT 1, no ordering), or '(Sin categoría)' if none.
 * - supplier_name: most-recent supplier from the purchase associated with this product
 *   (ordered by purchase.purchase_date desc, takes first row).
 */
public data class ProfitProductMeta(
  public val product_id: String,
  public val category_name: String,
  public val supplier_name: String,
)
