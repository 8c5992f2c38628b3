/*
 * Sealed hierarchy of effects about products: success and error messages, a loaded product, loaded
 * or saved price tiers, an import preview and result, file bytes to save, and a dialog dismissal.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.ImportConfirmResponse
import com.brarolia.pos.shared.api.dto.ImportValidationResponse
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.ProductDto

sealed class ProductEffect {
    data class ShowSuccess(val message: String) : ProductEffect()
    data class ShowError(val message: String) : ProductEffect()
    data class ProductLoaded(val product: ProductDto) : ProductEffect()
    data class PriceTiersLoaded(val tiers: List<PriceTierDto>) : ProductEffect()
    data class PriceTiersSaved(val tiers: List<PriceTierDto>) : ProductEffect()
    data class ShowImportPreview(val validation: ImportValidationResponse) : ProductEffect()
    data class ShowImportResult(val result: ImportConfirmResponse) : ProductEffect()
    /**
     * Because bytes is a ByteArray, the generated equals and hashCode compare the array by
     * reference, not by content.
     */
    data class DownloadFile(val bytes: ByteArray, val fileName: String) : ProductEffect()
    data object DismissDialog : ProductEffect()
}
