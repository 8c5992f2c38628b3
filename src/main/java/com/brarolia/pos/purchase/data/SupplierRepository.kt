/*
 * Declares supplier access: listing the active suppliers, and saving one supplier under an
 * inventory session, which returns the resulting supplier record.
 */
package com.brarolia.pos.purchase.data

import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.shared.api.dto.SupplierDto

interface SupplierRepository {
    fun listActiveSuppliers(): List<SupplierDto>

    fun saveSupplier(
        session: InventorySession,
        id: String?,
        name: String,
        rfc: String?,
        phone: String?,
        email: String?,
        address: String?,
        contactName: String?,
        notes: String?,
        isActive: Boolean,
    ): SupplierDto
}
