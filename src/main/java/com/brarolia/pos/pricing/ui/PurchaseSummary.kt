/*
 * Renders a fixed-width purchase summary card from strings that the caller has already formatted.
 * Top to bottom, it draws a header, one label/value line per PurchaseSummaryRow, a shaded total
 * band, whatever the caller's content slot emits, and an optional note. It holds no state and
 * reads only its arguments and theme values. Each row's mono flag picks the text style of that
 * row's value.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.ThemeShapes

/**
 * Resumen de compra: filas etiqueta/valor, total destacado, un bloque opcional
 * debajo (slot [content]) y, si se indica, una nota final.
 *
 * Solo presentación: todo llega ya formateado.
 */
@Composable
fun PurchaseSummary(
    rows: List<PurchaseSummaryRow>,
    total: String,
    modifier: Modifier = Modifier,
    header: String = "Resumen",
    totalLabel: String = "Total",
    note: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The caller's modifier comes first, so the fixed width and styling are applied after it. Clip
    // comes before background so the white fill follows the rounded shape, and padding comes last
    // so it insets the content inside the border.
    Column(
        modifier = modifier
            .width(SummaryWidth)
            .clip(ThemeShapes.large)
            .background(AppPalette.White)
            .border(1.dp, AppPalette.Border, ThemeShapes.large)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            header,
            color = AppPalette.Carbon,
            fontWeight = FontWeight.SemiBold,
            style = AppTypography.getCaptionTextStyle(),
        )
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // An empty list draws no rows, but the inner Column is still emitted.
            rows.forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes the label take only the width the value leaves over. The
                    // value is measured at its own width first, so a long label cannot push it out
                    // of the row.
                    Text(
                        row.label,
                        color = AppPalette.Steel,
                        style = AppTypography.getLabelTextStyle(),
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        row.value,
                        color = AppPalette.Carbon,
                        style = if (row.mono) AppTypography.getButtonTextStyle() else AppTypography.getLabelTextStyle(),
                    )
                }
            }
        }
        // Bottom alignment lines up the smaller label with the baseline area of the larger 22sp
        // total.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(ThemeShapes.medium)
                .background(AppPalette.Ice)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                totalLabel,
                color = AppPalette.Steel,
                style = AppTypography.getLabelTextStyle(),
                modifier = Modifier.weight(1f),
            )
            Text(
                total,
                color = AppPalette.Carbon,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.getSubtitleTextStyle().copy(fontSize = 22.sp),
            )
        }
        // The slot runs in the outer ColumnScope, so each child it emits gets the same 14dp
        // spacing and sits between the total and the note.
        content()
        if (note != null) {
            Text(note, color = AppPalette.Steel, style = AppTypography.getLabelTextStyle())
        }
    }
}

/**
 * The card width is fixed, whatever width the parent offers.
 */
private val SummaryWidth = 300.dp
