/*
 * Renders previous and next page buttons around a page label, choosing a stacked or single-row
 * layout from the window size class read from the composition local. The caller owns the page
 * index and supplies the callbacks. This component only reports clicks and never changes the page
 * itself. Each button's enabled state comes from the zero-based index, so the buttons switch off
 * at the first and last pages.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles.getBodyTextStyle
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass

@Composable
fun PaginationControls(
    currentPage: Int,
    totalPages: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // currentPage is zero-based and the label shows it one-based, so page 1 with totalPages 3 reads
    // "Pagina 2 de 3".
    val pageLabel = "Pagina ${currentPage + 1} de $totalPages"
    val sizeClass = LocalWindowSizeClass.current
    // Compact windows stack the label above the buttons so the buttons can stretch to full width.
    // Wider windows keep everything in one centred row.
    if (sizeClass.isCompact) {
        // Compact: label on top, both buttons sharing the row below
        Column(
            modifier = modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = pageLabel,
                style = getBodyTextStyle().copy(color = EnaroPalette.Steel),
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Enabled only when currentPage is above 0, so the first page disables it.
                PosButton(
                    text = "← Anterior",
                    onClick = onPrevious,
                    modifier = Modifier.weight(1f),
                    style = ButtonStyle.Secondary,
                    enabled = currentPage > 0,
                )
                // Enabled only while currentPage is below totalPages - 1. With totalPages 3 it
                // turns off at index 2, and with totalPages 0 it is already off on page 0.
                PosButton(
                    text = "Siguiente →",
                    onClick = onNext,
                    modifier = Modifier.weight(1f),
                    style = ButtonStyle.Secondary,
                    enabled = currentPage < totalPages - 1,
                )
            }
        }
    } else {
        // Here the buttons keep their natural width, and the label sits between them, centred
        // vertically.
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PosButton(
                text = "← Anterior",
                onClick = onPrevious,
                style = ButtonStyle.Secondary,
                enabled = currentPage > 0,
            )
            Text(
                text = pageLabel,
                style = getBodyTextStyle().copy(color = EnaroPalette.Steel),
            )
            PosButton(
                text = "Siguiente →",
                onClick = onNext,
                style = ButtonStyle.Secondary,
                enabled = currentPage < totalPages - 1,
            )
        }
    }
}
