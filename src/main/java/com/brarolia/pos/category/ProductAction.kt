/*
 * Models product-management requests as a sealed hierarchy, so a `when` over them can be
 * exhaustive. The requests cover listing, editing, deleting, price tiers, catalog export and a
 * two-step file import.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.UpdateProductRequest

sealed class ProductAction {
    /**
     * With no arguments this requests page 0 of active products, with no search text and no
     * category filter.
     */
    data class LoadProducts(val page: Int = 0, val search: String? = null, val categoryId: String? = null, val status: ProductStatus = ProductStatus.ACTIVE) : ProductAction()
    data class LoadProductForEdit(val id: String) : ProductAction()
    data class CreateProduct(val request: CreateProductRequest) : ProductAction()
    data class UpdateProduct(val id: String, val request: UpdateProductRequest) : ProductAction()
    data class DeleteProduct(val id: String) : ProductAction()
    data class LoadPriceTiers(val productId: String) : ProductAction()
    data class SavePriceTiers(val productId: String, val tiers: List<PriceTierInput>) : ProductAction()
    data class ExportCatalog(val format: String, val categoryId: String? = null, val categoryName: String? = null) : ProductAction()
    data object DownloadTemplate : ProductAction()
    /**
     * Generated equals and hashCode compare the ByteArray by reference, so two actions with
     * identical file contents are not equal.
     */
    data class ValidateImport(val fileBytes: ByteArray, val fileName: String) : ProductAction()
    data class ConfirmImport(val importJobId: String) : ProductAction()
}
