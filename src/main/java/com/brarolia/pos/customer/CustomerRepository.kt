package com.brarolia.pos.customer

import com.brarolia.pos.feature.customer.ui.CustomerListViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto
import kotlinx.datetime.Instant

interface CustomerRepository {
  fun saveCustomer(
    name: String,
    phone: String
  ): Any?
  fun deleteCustomer(id: String): Any?
  fun createCustomer(
    name: String,
    phoneCountryCode: String,
    phone: String
  ): CustomerDto
  /**
   * email and address accept null; isActive pairs with includeInactive in searchCustomers.
   */
  fun updateCustomer(
    customerId: String,
    name: String,
    phoneCountryCode: String,
    phone: String,
    email: String?,
    address: String?,
    isActive: Boolean
  ): CustomerDto
  /**
   * identifierType may be null; inactive customers appear only when includeInactive is true.
   */
  fun searchCustomers(
    filter: String,
    identifierType: String?,
    includeInactive: Boolean,
    sort: CustomerListViewModel.Sort
  ): Any?
  fun recordPurchase(customerId: String, amount: Long, timestamp: Long): Any?
  fun getAggregates(customerId: String): CustomerAggregates
  /**
   * Takes an Instant, while recordPurchase takes a Long timestamp and aggregates expose a String.
   */
  fun updateLastPurchaseAt(customerId: String, lastPurchaseAt: Instant): Any?
}
