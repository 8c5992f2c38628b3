/*
 * Renders a generic list of items against a list of EnaroColumn descriptors, either as one
 * bordered table or as a stack of cards. ChoiceGroup picks the layout from the flagged parameter
 * and the current window size class. It then either draws a header row plus one striped row per
 * item, or hands everything to showChoiceBody for cards. Both paths read each column's header,
 * content, alignment and width or weight. Both call onRowClick per item when a handler is given,
 * and draw the optional content slot once per item.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes as EnaroShapes
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass

/**
 * Lista de items con N atributos por fila.
 * Rows horizontales en pantallas anchas, cards verticales en pantallas compactas.
 */
@Composable
fun <T> ChoiceGroup(
    items: List<T>,
    columns: List<EnaroColumn<T>>,
    modifier: Modifier = Modifier,
    content: @Composable ((T) -> Unit)? = null,
    flagged: Boolean = true,
    onRowClick: ((T) -> Unit)? = null
) {
    // With flagged true, the value follows the window size class, so a compact window gives true.
    // With flagged false it is always false, forcing the table even on compact windows.
    val isHorizontal = if (flagged) {
        val wst = LocalWindowSizeClass.current
        wst.isCompact
    } else {
        false
    }
    // A true value sends every item to the card layout; the table below runs only when flagged is
    // false or the window is not compact.
    if (isHorizontal) {
        showChoiceBody(items, columns, modifier, content, onRowClick)
    } else {
        Column(
            modifier = modifier
                .clip(EnaroShapes.medium)
                .border(1.dp, EnaroPalette.Border, EnaroShapes.medium)
        ) {
            // Header: solo labels de los atributos
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(EnaroPalette.SurfaceAlt)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Header cells and body cells use the same width-or-weight rule per column, so
                // labels stay aligned with the cells beneath them.
                columns.forEach { item ->
                    // Ancho fijo si lo hay, si no reparte por peso
                    val cellModifier = item.width?.let { Modifier.width(it) } ?: Modifier.weight(item.weight)
                    // Example: a column with width 80.dp gets exactly 80dp, while two columns with
                    // weights 1f and 2f split the remaining row width one third and two thirds.
                    Text(
                        text = item.header,
                        modifier = cellModifier,
                        color = EnaroPalette.TextMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = when (item.alignment) {
                            // Only End and CenterHorizontally are mapped; any other horizontal
                            // alignment, Start included, falls back to TextAlign.Start.
                            Alignment.End -> TextAlign.End
                            Alignment.CenterHorizontally -> TextAlign.Center
                            else -> TextAlign.Start
                        }
                    )
                }
            }

            // Dividers go only between rows, never above the first. Stripes alternate by index, so
            // rows 0 and 2 use Surface and rows 1 and 3 use SurfaceAlt, the same colour as the
            // header.
            items.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(thickness = 1.dp, color = EnaroPalette.Border)
                // The clickable modifier is attached only when onRowClick is non-null, so without
                // a handler rows do not react to taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (index % 2 == 0) EnaroPalette.Surface else EnaroPalette.SurfaceAlt)
                        .then(if (onRowClick != null) Modifier.clickable { onRowClick(item) } else Modifier)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    columns.forEach { attr ->
                        val cellModifier = attr.width?.let { Modifier.width(it) } ?: Modifier.weight(attr.weight)
                        Box(
                            modifier = cellModifier,
                            contentAlignment = when (attr.alignment) {
                                // The column's horizontal alignment becomes a two-dimensional Box
                                // alignment, always centred vertically within the row.
                                Alignment.End -> Alignment.CenterEnd
                                Alignment.CenterHorizontally -> Alignment.Center
                                else -> Alignment.CenterStart
                            }
                        ) {
                            attr.content(item)
                        }
                    }
                }
                // The content slot is drawn below the row, outside its clickable modifier, so taps
                // on it do not reach onRowClick through the row.
                content?.invoke(item)
            }
        }
    }

}

/**
 * Draws one card per item, spaced 12dp apart. The lead column goes first at full width, and the
 * other columns follow in their original order.
 */
@Composable
private fun <T> showChoiceBody(
    items: List<T>,
    columns: List<EnaroColumn<T>>,
    modifier: Modifier,
    content: @Composable ((T) -> Unit)?,
    onRowClick: ((T) -> Unit)? = null
) {
    // El atributo seleccionado encabeza la card; si no hay ninguno, el primero
    val selectedIndex = columns.indexOfFirst { it.isPrimary }.coerceAtLeast(0)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items.forEach { item ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(EnaroShapes.medium)
                    .border(1.dp, EnaroPalette.Border, EnaroShapes.medium)
                    .background(EnaroPalette.Surface)
                    .then(if (onRowClick != null) Modifier.clickable { onRowClick(item) } else Modifier)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // This guard is needed because selectedIndex is coerced to 0 even when columns is
                // empty, so columns[0] would be out of bounds. If no item is selected, indexOfFirst
                // gives -1, which becomes 0.
                if (columns.isNotEmpty()) {
                    // Example: with four columns and isPrimary set on index 2, a card shows column
                    // 2 first, then 0, 1 and 3. If no column is primary, column 0 leads.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        columns[selectedIndex].content(item)
                    }
                }
                // Skipping selectedIndex keeps the lead column from being drawn twice; every other
                // column gets an 8dp gap above it.
                columns.forEachIndexed { index, attr ->
                    if (index != selectedIndex) {
                        Spacer(modifier = Modifier.height(8.dp))
                        // A header that is empty or only whitespace means no label is shown, and
                        // the cell content takes the full card width instead.
                        if (attr.header.isBlank()) {
                            Box(modifier = Modifier.fillMaxWidth()) {
                                attr.content(item)
                            }
                        } else {
                            // Label a la izquierda, valor alineado a la derecha
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = attr.header,
                                    color = EnaroPalette.TextMuted,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                // weight(1f) gives the value all width left after the label and
                                // the 12dp gap. CenterEnd pushes the value to the right edge, so a
                                // long label narrows the value area.
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.CenterEnd
                                ) {
                                    attr.content(item)
                                }
                            }
                        }
                    }
                }
                // Here the content slot sits inside the card, within its clickable area, unlike
                // the table layout, where it sits outside the row.
                content?.invoke(item)
            }
        }
    }
}
