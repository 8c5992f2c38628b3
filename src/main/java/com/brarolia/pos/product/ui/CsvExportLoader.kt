/*
 * Suspend callback that opens a CSV file picker and, once a file is chosen, raises the loading
 * flag and asks the catalog view model to validate the file's data and name as an import.
 */
package com.brarolia.pos.product.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.category.ProductAction
import com.brarolia.pos.category.ProductCatalogViewModel
import kotlinx.coroutines.CoroutineScope

internal class CsvExportLoader(
    private val exportService: FileDialogs,
    private val presenter: ProductCatalogViewModel,
    private val loadingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Cancelling the picker returns here, before the loading flag is touched.
        val file = exportService.openFile(listOf("csv")) ?: return
        loadingState.value = true
        presenter.dispatch(ProductAction.ValidateImport(file.data, file.name))
    }
}
