/*
 * Draws the quick-sale product board in Jetpack Compose: a grid of product tiles and a panel for
 * finding and pinning products that are not on it. BoardGrid cuts the list into rows and gives
 * each ProductCard its cart count, looked up by product id, and whether it is the selected tile.
 * ProductCard works out from stock, count and mode whether the tile is blocked, sold or plain, and
 * from that picks its colors and its corner controls. Nothing here keeps state: every tap goes
 * back through the caller's callbacks, and the search panel only shows the query and results it is
 * given.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brarolia.pos.core.ui.components.SearchBar as SearchField
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.ThemeShapes.small as ChipShape
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.sync.QuickSaleProduct

/**
 * The tile grid: products are laid out in rows of [columns] tiles; a short
 * last row is padded with empty weighted spacers.
 */
@Composable
fun BoardGrid(
    tiles: List<QuickSaleProduct>,
    cart: Map<String, Int>,
    mode: QuickSaleMode,
    selectedId: String?,
    columns: Int,
    tileHeight: Dp,
    onTap: (QuickSaleProduct) -> Unit,
    onRemove: (QuickSaleProduct) -> Unit,
    onPin: (QuickSaleProduct) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // chunked throws unless columns is at least 1, and an empty list draws nothing. For
        // example, 7 tiles with 3 columns give rows of 3, 3 and 1 tiles.
        tiles.chunked(columns).forEach { rowTiles ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // A product missing from cart counts as 0 units, and a null selectedId matches no
                // tile; each tile takes an equal weighted share of the row width.
                rowTiles.forEach { product ->
                    ProductCard(
                        product = product,
                        count = cart[product.productId] ?: 0,
                        mode = mode,
                        selected = selectedId == product.productId,
                        height = tileHeight,
                        onTap = { onTap(product) },
                        onRemove = { onRemove(product) },
                        onPin = { onPin(product) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // The spacers keep a short row's tiles as wide as those in full rows. In the
                // 7-tile example the last row gets 2 spacers, and a full row gets none.
                repeat(columns - rowTiles.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Reads only its arguments and reports taps on the body, the remove button and the pin icon
 * through the three callbacks.
 */
@Composable
private fun ProductCard(
    product: QuickSaleProduct,
    count: Int,
    mode: QuickSaleMode,
    selected: Boolean,
    height: Dp,
    onTap: () -> Unit,
    onRemove: () -> Unit,
    onPin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // In Arrange mode the cart count does not change the styling, so a tile is never blocked or
    // sold there.
    val arranging = mode == QuickSaleMode.Arrange
    val stockLeft = product.stock - count
    // The cart already holds more units than there is stock for.
    val blocked = !arranging && count > 0 && stockLeft < 0.0
    // The states exclude each other. For example, stock 5 with count 2 leaves 3 and the tile is
    // sold, while stock 2 with count 3 leaves -1 and the tile is blocked instead.
    val sold = !arranging && count > 0 && !blocked
    // A blocked tile takes the selection colors too, but only real selection thickens the border
    // to 2 dp.
    val highlighted = selected || blocked

    // Branch order sets precedence here and for the border, subtitle and stock colors: highlight
    // beats sold, and sold beats the plain tile.
    val background = when {
        highlighted -> PosColors.HighlightSurface
        sold -> PosColors.SoldSurface
        else -> Color.White
    }
    val borderColor = when {
        highlighted -> PosColors.Highlight
        sold -> PosColors.Accent
        else -> PosColors.Border
    }
    val subtitleColor = when {
        highlighted -> PosColors.HighlightStrong
        sold -> PosColors.SoldText
        else -> PosColors.TextSecondary
    }

    // clip runs first so the border and background follow the card shape. clickable comes before
    // padding, so the whole tile, padding included, responds to onTap.
    Box(
        modifier = modifier
            .height(height)
            .clip(PosShapes.card)
            .border(if (selected) 2.dp else 1.dp, borderColor, PosShapes.card)
            .background(background)
            .clickable(onClick = onTap)
            .padding(horizontal = 11.dp, vertical = 10.dp),
    ) {
        // Room kept free on the right for the count badge or the drag handle.
        val trailingPadding = if (count > 0) 30.dp else if (arranging) 24.dp else 0.dp
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                // The fixed 30 dp end padding keeps the name and unit clear of whichever top-right
                // badge or pin icon is shown.
                Text(
                    text = product.name,
                    modifier = Modifier.padding(end = 30.dp),
                    color = if (highlighted) PosColors.HighlightStrong else PosColors.TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = PosTypography.title.copy(lineHeight = 19.sp),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = product.unitLabel,
                    modifier = Modifier.padding(end = 30.dp),
                    color = subtitleColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = PosTypography.body.copy(lineHeight = 16.sp),
                )
            }
            Column {
                // With no base price a dash is shown; otherwise the formatted amount gets a dollar
                // sign in front.
                val price = product.basePrice?.let { "$" + it.toDisplayMoney() } ?: "\u2014"
                Text(
                    text = price,
                    color = if (highlighted) PosColors.HighlightStrong else PosColors.TextPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = PosTypography.price,
                )
                Spacer(Modifier.height(3.dp))
                val stockColor = when {
                    highlighted -> PosColors.HighlightStrong
                    sold -> PosColors.Accent
                    else -> PosColors.TextMuted
                }
                // compact is true whenever trailing room is reserved, and it drops the unit word.
                // Count 2 outside Arrange reserves 30 dp and gives the short form, while count 0
                // outside Arrange reserves nothing and gives the full form with the unit.
                Text(
                    text = product.stockMessage(count, trailingPadding > 0.dp),
                    modifier = Modifier.padding(end = trailingPadding),
                    color = stockColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = PosTypography.caption.copy(lineHeight = 16.sp),
                )
            }
        }

        // The count badge and remove button appear only for tiles with units in the cart outside
        // Arrange. Every other tile, including every tile in Arrange mode, gets the pin toggle.
        if (!arranging && count > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(ChipShape)
                    .background(if (blocked) PosColors.HighlightStrong else PosColors.Accent)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(
                    text = count.toString(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = PosTypography.caption,
                )
            }
            // The remove button sits in the bottom-right corner, and its Spanish description names
            // the product for screen readers.
            Icon(
                imageVector = Icons.Default.Remove,
                contentDescription = "Quitar una pieza de " + product.name,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(28.dp)
                    .clip(ChipShape)
                    .background(Color.White)
                    .border(1.dp, PosColors.Border, ChipShape)
                    .clickable(onClick = onRemove)
                    .padding(5.dp),
                tint = PosColors.TextSecondary,
            )
        } else {
            // Both icons call onPin, so the caller decides from isPinned whether a tap pins or
            // unpins.
            Icon(
                imageVector = if (product.isPinned) Icons.Default.Clear else Icons.Default.PushPin,
                contentDescription = if (product.isPinned) {
                    "Quitar \"" + product.name + "\" de los fijados"
                } else {
                    "Fijar \"" + product.name + "\" al tablero"
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(26.dp)
                    .clip(ChipShape)
                    .clickable(onClick = onPin)
                    .padding(3.dp),
                tint = if (product.isPinned) PosColors.Highlight else PosColors.TextMuted,
            )
        }

        // The handle takes the bottom-right corner, which the remove button never uses in Arrange
        // mode. It has no description and no click handler of its own.
        if (arranging) {
            Icon(
                imageVector = Icons.Default.DragIndicator,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(20.dp),
                tint = if (selected) PosColors.HighlightStrong else PosColors.TextMuted,
            )
        }
    }
}

/**
 * The caller owns the query and results, does any filtering, and reacts to onAdd and onClose.
 */
@Composable
fun BoardScreenKtSearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<QuickSaleProduct>,
    onAdd: (QuickSaleProduct) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(PosShapes.card)
            .border(1.dp, PosColors.Accent, PosShapes.card)
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Fijar un producto de baja rotaci\u00f3n",
                color = PosColors.TextPrimary,
                fontWeight = FontWeight.SemiBold,
                style = PosTypography.title,
            )
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Cerrar",
                modifier = Modifier
                    .size(24.dp)
                    .clip(ChipShape)
                    .clickable(onClick = onClose)
                    .padding(3.dp),
                tint = PosColors.TextSecondary,
            )
        }
        // Explains in Spanish that these products do not reach the board by sales frequency, and
        // that pinning one puts it on the board in place of the least-sold product.
        Text(
            text = "No suben al tablero por frecuencia, pero se piden de vez en cuando. Al fijarlo entra al tablero y desplaza al menos vendido.",
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
            color = PosColors.TextSecondary,
            style = PosTypography.body,
        )
        // The arguments are positional, so their order must match the parameters of the imported
        // search bar.
        SearchField(
            query,
            onQueryChange,
            Modifier.fillMaxWidth(),
            "Buscar por nombre o SKU...",
        )
        Spacer(Modifier.height(10.dp))
        // An empty list with a blank query is read as the whole catalogue already being on the
        // board. With text typed, it reports no matches for that text.
        if (results.isEmpty()) {
            val hint = if (query.isBlank()) "Todo el cat\u00e1logo ya est\u00e1 en el tablero." else "Sin resultados para \"$query\"."
            Text(
                text = hint,
                color = PosColors.TextSecondary,
                style = PosTypography.body,
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Tapping anywhere on a chip passes its product to onAdd.
                results.forEach { product ->
                    Row(
                        modifier = Modifier
                            .clip(ChipShape)
                            .border(1.dp, PosColors.Border, ChipShape)
                            .background(Color.White)
                            .clickable { onAdd(product) }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = product.name,
                            color = PosColors.TextPrimary,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = PosTypography.body,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = product.unitLabel,
                            color = PosColors.TextMuted,
                            maxLines = 1,
                            style = PosTypography.body,
                        )
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Default.PushPin,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = PosColors.Highlight,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The negative case is checked first, so an oversold count shows the shortfall even on compact
 * tiles. For example, stock 2 with 3 in the cart gives left -1.
 */
private fun QuickSaleProduct.stockMessage(count: Int, compact: Boolean): String {
    val left = stock - count
    return when {
        left < 0.0 -> "Quedar\u00e1 en ${left.toDisplayAmount()}"
        compact -> "Quedan ${left.toDisplayAmount()}"
        else -> {
            // Plurals come from adding "s" to the lowercased unit unless it already ends in "s".
            // With stock 10, count 3 and unit "Pieza", the caption is "Quedan", then the formatted
            // 7, then "piezas".
            val unit = baseUnit.lowercase()
            val plural = if (unit.endsWith("s")) unit else unit + "s"
            "Quedan ${left.toDisplayAmount()} $plural"
        }
    }
}

/**
 * Lowercases the whole unit and then uppercases only its first character, so "KILO" becomes
 * "Kilo". Products sold by weight get a middle dot and "se pesa" after it.
 */
private val QuickSaleProduct.unitLabel: String
    get() {
        val base = baseUnit.lowercase().replaceFirstChar { it.uppercase() }
        return if (sellsByWeight) "$base \u00b7 se pesa" else base
    }

private fun Double.toDisplayMoney(): String = MoneyFormatter.formatTwoDecimals(this)

/**
 * Both stock captions format amounts with MoneyFormatter's compact format, while prices use its
 * two-decimal format.
 */
private fun Double.toDisplayAmount(): String = MoneyFormatter.formatCompact(this)
