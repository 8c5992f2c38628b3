/*
 * Collects product catalog effects and writes each one into Compose state holders that drive the
 * import and product dialogs. Loading, importing and saving flags are set or cleared by the
 * matching effects, so what the UI shows depends on which effects arrive and in what order. Saving
 * a downloaded file is launched in the given scope, so emit returns before the write finishes.
 */
package com.brarolia.pos.product.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.category.ProductEffect
import com.brarolia.pos.shared.api.dto.ImportValidationResponse
import com.brarolia.pos.shared.api.dto.ProductDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ImportStateCollector(
    private val scope: CoroutineScope,
    private val message: MutableState<String?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
    private val product: MutableState<ProductDto?>,
    private val validation: MutableState<ImportValidationResponse?>,
    private val saving: MutableState<Boolean>,
    private val exportService: FileDialogs,
) : FlowCollector<ProductEffect> {
    override suspend fun emit(value: ProductEffect) {
        when (value) {
            is ProductEffect.ProductLoaded -> {
                product.value = value.product
                // A loaded product opens the dialog and clears any earlier error.
                importing.value = true
                error.value = null
            }

            is ProductEffect.DismissDialog -> {
                importing.value = false
                product.value = null
                error.value = null
                loading.value = false
            }

            is ProductEffect.ShowError -> {
                // Only the error and loading flag change here; the validation preview and saving
                // flag keep their values.
                error.value = value.message
                loading.value = false
            }

            is ProductEffect.ShowImportPreview -> {
                validation.value = value.validation
                loading.value = false
            }

            is ProductEffect.ShowImportResult -> {
                // The import result ends saving and drops the preview, then reports created,
                // updated and skipped counts in one message, e.g. 3 creados, 1 actualizados, 0
                // omitidos.
                saving.value = false
                validation.value = null
                loading.value = false
                message.value =
                    "Importación: ${value.result.created} creados, " +
                    "${value.result.updated} actualizados, ${value.result.skipped} omitidos"
            }
            is ProductEffect.ShowSuccess -> message.value = value.message

            is ProductEffect.DownloadFile -> {
                // When saveFile returns false, no message is set; when it throws, the exception
                // text becomes the error.
                scope.launch {
                    runCatching {
                        exportService.saveFile(value.fileName, value.bytes)
                    }.onSuccess { saved ->
                        if (saved) message.value = "Archivo guardado: ${value.fileName}"
                    }.onFailure { exception ->
                        error.value = "No se pudo guardar el archivo: ${exception.message}"
                    }
                }
            }

            is ProductEffect.PriceTiersLoaded -> Unit

            is ProductEffect.PriceTiersSaved -> Unit
        }
    }
}
