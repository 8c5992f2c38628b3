package com.brarolia.pos.customer

import com.brarolia.pos.shared.api.dto.CustomerDto
import kotlinx.datetime.Instant

interface CustomerRepository {
  suspend fun searchCustomers(tenantId: String, query: String): List<CustomerDto>
  suspend fun listCustomers(tenantId: String): List<CustomerDto>
  /**
   * The customer of the tenant holding [phone], other than [excludeId]; null when none.
   */
  fun findByPhone(tenantId: String, phone: String, excludeId: String?): CustomerDto?
  /**
   * A null id creates the customer; email and notes accept null.
   */
  suspend fun updateCustomer(
    tenantId: String,
    id: String?,
    name: String,
    phone: String?,
    email: String?,
    notes: String?,
    isActive: Boolean
  ): CustomerDto
  suspend fun setActive(tenantId: String, id: String, active: Boolean)
  suspend fun listSales(customerId: String, pageSize: Long, offset: Long): List<SaleSummary>
  fun getCustomerAggregates(customerId: String): CustomerAggregates
  /**
   * Takes an Instant, while aggregates expose a String.
   */
  suspend fun suggestionsFor(customerId: String, now: Instant): List<ScoredSuggestion>
}
