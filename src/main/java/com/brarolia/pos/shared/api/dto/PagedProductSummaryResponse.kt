/*
 * Shorthand for a PagedResponse whose zero-based page holds ProductSummaryDto items.
 */
package com.brarolia.pos.shared.api.dto

typealias PagedProductSummaryResponse = PagedResponse<ProductSummaryDto>
