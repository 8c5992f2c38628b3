/*
 * Supplies the Spanish labels for a batch-selection dialog. The use, cancel and automatic-fallback
 * lambdas take a RowScope receiver, so they fit RowScope slots such as Material3 button content.
 * The question text is a plain composable.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTextStyles

/** Four text chunks for choosing a batch. */
internal object BatchDialogContents {

    val useBatchButtonContent: @Composable RowScope.() -> Unit = { renderUseBatchButton() }
    val cancelButtonContent: @Composable RowScope.() -> Unit = { renderCancelButton() }
    val batchQuestionContent: @Composable () -> Unit = { renderBatchQuestion() }
    val autoFallbackContent: @Composable RowScope.() -> Unit = { renderAutoFallback() }

    @Composable private fun RowScope.renderUseBatchButton() {
        Text(text = "Usar este lote")
    }

    @Composable private fun RowScope.renderCancelButton() {
        Text(text = "Cancelar")
    }

    @Composable private fun renderBatchQuestion() {
        // Starts from the shared body style and overrides only the color, so the other style
        // attributes follow the theme.
        val textStyle = PosTextStyles.getBodyTextStyle()
        Text(
            text = "¿Cuál lote estás usando?",
            style = textStyle.copy(
                color = PosPalette.carbon,
            ),
        )
    }

    /**
     * The receiver is unused in the body; it only fixes the lambda type.
     */
    @Composable private fun RowScope.renderAutoFallback() {
        Text(text = "Volver al automático (el más antiguo)")
    }
}
