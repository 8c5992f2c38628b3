/*
 * Shows the cart's lines as cards in a compact window, or otherwise as a bordered table with a
 * fixed header, and routes every edit back to the caller through callbacks. Each line's factor
 * (base units per unit of the line) is derived once per composition and passed with the line and
 * product ids, so the caller can work out base-unit amounts. Unit changes also send the chosen
 * option's unit and factor plus the line's current base-unit quantity. In table rows, quantity
 * editing is local state that commits through applyQuantityChange when the user presses Done or
 * leaves the field.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.PosTextField as SearchBar
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTextStyles
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.sync.UnitOption
import com.brarolia.pos.shared.api.dto.CartLineDto

/**
 * The header and the rows read the same width constants, so their cells line up; SmallCornerRadius
 * also serves as the horizontal gap between cells in both.
 */
private val IndexWidth = 32.dp
private val QuantityWidth = 88.dp
private val UnitWidth = 104.dp
private val PriceWidth = 92.dp
private val TotalWidth = 108.dp
private val ActionWidth = 36.dp
private val SmallCornerRadius = 10.dp

/**
 * The quantity callback receives (lineId, productId, factor, newQuantity). The unit callback
 * receives (lineId, productId, newUnit, newUnitFactor, current quantityInBaseUnit). A product with
 * no entry in unitOptionsByProduct gets an empty option list rather than failing.
 */
@Composable
fun CartLines(
    cartLines: List<CartLineDto>,
    unitOptionsByProduct: Map<String, List<UnitOption>>,
    onQuantityChanged: (String, String, Double, Double) -> Unit,
    onUnitChanged: (String, String, String, Double, Double) -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The window size class picks the layout. Both branches build the same callbacks, so the
    // caller sees identical events from either layout.
    val compact = LocalWindowSizeClass.current.isCompact
    if (compact) {
        LazyColumn(
            modifier = modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by lineId keeps each item's remembered state with its line when other lines
            // are added or removed. A lazy list rejects duplicate keys, so lineIds must be unique
            // within cartLines.
            items(cartLines, key = { it.lineId }) { line ->
                val factor = lineFactor(line)
                // The line's factor is captured at composition time, so a quantity change reports
                // the factor the line had when it was last drawn.
                CartLineItem(
                    dto = line,
                    factor = factor,
                    units = unitOptionsByProduct[line.productId].orEmpty(),
                    onQuantityChange = { quantity ->
                        onQuantityChanged(line.lineId, line.productId, factor, quantity)
                    },
                    onUnitSelected = { option ->
                        onUnitChanged(line.lineId, line.productId, option.unit, option.factor, line.quantityInBaseUnit)
                    },
                    onRemove = { onRemove(line.lineId) }
                )
            }
        }
    } else {
        // Wide layout: bordered table with a header row
        Column(
            modifier = modifier
                .clip(ThemeShapes.medium)
                .border(BorderStroke(1.dp, PosPalette.Border), ThemeShapes.medium)
                .background(Color.White)
        ) {
            // The header sits outside the lazy list, so it stays in place while the lines scroll
            // beneath it.
            CartHeader()
            // weight(1f) gives the list all of the column's height that the header leaves, which
            // requires the caller's modifier to bound that height.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // itemsIndexed is zero-based and the "#" column is one-based, so the first line
                // shows 1.
                itemsIndexed(cartLines, key = { _, line -> line.lineId }) { index, line ->
                    val factor = lineFactor(line)
                    CartLineRow(
                        index = index + 1,
                        line = line,
                        factor = factor,
                        unitOptions = unitOptionsByProduct[line.productId].orEmpty(),
                        onQuantityChanged = { quantity ->
                            onQuantityChanged(line.lineId, line.productId, factor, quantity)
                        },
                        onUnitChanged = { option ->
                            onUnitChanged(line.lineId, line.productId, option.unit, option.factor, line.quantityInBaseUnit)
                        },
                        onRemove = { onRemove(line.lineId) }
                    )
                }
            }
        }
    }
}

@Composable
private fun CartHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosPalette.HeaderBackground)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(SmallCornerRadius),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HeaderCell("#", Modifier.width(IndexWidth))
        // Only the product column is weighted; it absorbs whatever width the fixed columns leave.
        HeaderCell("Producto", Modifier.weight(1f))
        HeaderCell("Cant.", Modifier.width(QuantityWidth), TextAlign.End)
        HeaderCell("Unidad", Modifier.width(UnitWidth))
        HeaderCell("P. unit.", Modifier.width(PriceWidth), TextAlign.End)
        HeaderCell("Total", Modifier.width(TotalWidth), TextAlign.End)
        // An empty spacer holds the width of the delete button, so the "Total" header stays above
        // the totals.
        Spacer(Modifier.width(ActionWidth))
    }
}

@Composable
private fun HeaderCell(
    text: String,
    modifier: Modifier,
    textAlign: TextAlign = TextAlign.Start
) {
    Text(
        text = text,
        modifier = modifier,
        color = PosPalette.Carbon,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = textAlign,
        style = PosTextStyles.label
    )
}

/**
 * A single table row. A tap on the quantity box swaps it for a text field; the field closes again
 * after a commit.
 */
@Composable
private fun CartLineRow(
    index: Int,
    line: CartLineDto,
    factor: Double,
    unitOptions: List<UnitOption>,
    onQuantityChanged: (Double) -> Unit,
    onUnitChanged: (UnitOption) -> Unit,
    onRemove: () -> Unit
) {
    // quantityInput is re-created from line.quantity whenever lineId changes. editingQuantity only
    // chooses between the text field and the read-only box.
    var editingQuantity by remember { mutableStateOf(false) }
    var quantityInput by remember(line.lineId) { mutableStateOf(MoneyFormatter.formatCompact(line.quantity)) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(SmallCornerRadius),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            index.toString(),
            modifier = Modifier.width(IndexWidth),
            color = PosPalette.Carbon,
            style = PosTextStyles.caption
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                line.productName,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                style = PosTextStyles.body
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(line.sku, color = PosPalette.Carbon, fontSize = 12.sp, style = PosTextStyles.caption)
                // The tier label appears only when the line carries one.
                line.tierApplied?.let { tier ->
                    Text(
                        tier,
                        color = PosPalette.Accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = PosTextStyles.label
                    )
                }
                val promotionId = line.promotionId
                // The chip needs both a promotion id and a positive discount. A missing promotion
                // name falls back to "Promo", and the amount is shown after a minus sign.
                if (promotionId != null && line.lineDiscountCents > 0) {
                    val promotionLabel = line.promotionName ?: "Promo"
                    StatusChip(
                        text = "$promotionLabel −${MoneyFormatter.formatCents(line.lineDiscountCents)}",
                        tone = StatusTone.Success
                    )
                }
            }
        }
        if (editingQuantity) {
            // The field takes focus when it opens; the first focus report (not yet focused) is
            // not a leave.
            val quantityFocus = remember { FocusRequester() }
            var hadFocus by remember { mutableStateOf(false) }
            // The Unit key runs this once for each entry into edit mode, because leaving the
            // branch discards the effect and the FocusRequester.
            LaunchedEffect(Unit) { quantityFocus.requestFocus() }
            SearchBar(
                value = quantityInput,
                onValueChange = { quantityInput = it },
                modifier = Modifier
                    .width(QuantityWidth)
                    .focusRequester(quantityFocus)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) hadFocus = true
                        // Leaving the field commits the typed quantity
                        if (!focusState.isFocused && hadFocus) {
                            // The same commit path as Done: it parses the text, forwards a valid
                            // quantity and closes the editor.
                            applyQuantityChange(quantityInput, onQuantityChanged) { editingQuantity = it }
                        }
                    },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        applyQuantityChange(quantityInput, onQuantityChanged) { editingQuantity = it }
                    }
                ),
                textStyle = PosTextStyles.numeric
            )
        } else {
            Box(
                modifier = Modifier
                    .width(QuantityWidth)
                    .height(34.dp)
                    .clip(ThemeShapes.small)
                    .border(BorderStroke(1.dp, PosPalette.Border), ThemeShapes.small)
                    .clickable {
                        // The text is re-seeded from the line's current quantity on every open, so
                        // text left over from an earlier edit never reappears.
                        quantityInput = MoneyFormatter.formatCompact(line.quantity)
                        editingQuantity = true
                    }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The box shows the line's stored quantity rather than quantityInput, so rejected
                // input never shows once editing closes.
                Text(
                    MoneyFormatter.formatCompact(line.quantity),
                    fontSize = 14.sp,
                    style = PosTextStyles.numeric
                )
            }
        }
        // A picker appears only when there is a real choice; with zero or one option, the unit
        // name is shown as plain text.
        if (unitOptions.size > 1) {
            UnitPicker(
                selectedUnit = line.selectedUnit,
                factor = factor,
                unitOptions = unitOptions,
                onUnitChanged = onUnitChanged,
                modifier = Modifier.width(UnitWidth)
            )
        } else {
            Text(
                text = line.selectedUnit,
                modifier = Modifier.width(UnitWidth),
                color = PosPalette.Carbon,
                style = PosTextStyles.label
            )
        }
        // The unit price shown is line.unitPriceCents as stored; the row does not work it out from
        // the total.
        Text(
            MoneyFormatter.formatCents(line.unitPriceCents),
            modifier = Modifier.width(PriceWidth),
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            style = PosTextStyles.numeric
        )
        // The value is copied into a local first, so the null check smart-casts it for use inside
        // the Column.
        val discountedTotal = line.discountedLineTotalCents
        // The struck-through original and the discounted total appear only when there is a
        // positive discount and a discounted total exists. Otherwise the plain line total is
        // shown, even if a discount is recorded.
        if (line.lineDiscountCents > 0 && discountedTotal != null) {
            Column(
                modifier = Modifier.width(TotalWidth),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = MoneyFormatter.formatCents(line.lineTotalCents),
                    color = PosPalette.Carbon,
                    fontSize = 12.sp,
                    textDecoration = TextDecoration.LineThrough,
                    style = PosTextStyles.caption
                )
                Text(
                    MoneyFormatter.formatCents(discountedTotal),
                    color = PosPalette.Success,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = PosTextStyles.numeric
                )
            }
        } else {
            Text(
                MoneyFormatter.formatCents(line.lineTotalCents),
                modifier = Modifier.width(TotalWidth),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                style = PosTextStyles.numeric
            )
        }
        // The button hands back onRemove directly, which CartLines has already bound to this
        // line's lineId.
        IconButton(onClick = onRemove, modifier = Modifier.size(ActionWidth)) {
            Icon(Icons.Outlined.Delete, contentDescription = null)
        }
    }
}

/**
 * Commits the typed quantity. A comma is treated as the decimal point, so "1,5" becomes 1.5. Text
 * with both separators, such as "1.234,5", becomes "1.234.5" and fails to parse. Blank,
 * unparsable, zero or negative input is dropped without a callback.
 */
internal fun applyQuantityChange(
    quantityInput: String,
    onQuantityChanged: (Double) -> Unit,
    setEditingQuantity: (Boolean) -> Unit
) {
    val quantity = quantityInput.replace(',', '.').toDoubleOrNull()
    if (quantity != null && quantity > 0) {
        onQuantityChanged(quantity)
    }
    // The editor closes whether or not the value was accepted; the box then shows the line's
    // unchanged quantity.
    setEditingQuantity(false)
}

// Base units per unit of the line, e.g. 24 base units over quantity 2 gives 12. A zero quantity
// uses 1, so the factor is never infinite or NaN.
private fun lineFactor(line: CartLineDto): Double = if (line.quantity == 0.0) 1.0 else line.quantityInBaseUnit / line.quantity

/**
 * Unit choice of a cart line: shows the selected unit and lists the options; the option whose unit
 * and factor match the line is marked.
 */
@Composable
fun UnitPicker(
    selectedUnit: String,
    factor: Double,
    unitOptions: List<UnitOption>,
    onUnitChanged: (UnitOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Open or closed state belongs to each picker instance and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The button label is the line's selected unit, even when no option matches it.
        TextButton(onClick = { expanded = true }) { Text(selectedUnit, style = PosTextStyles.label) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An option is marked only when its unit equals selectedUnit and its factor equals the
            // line's derived factor under exact Double comparison. For example, 24 base units over
            // quantity 2 gives 12.0, which matches an option whose factor is 12.0. A click closes
            // the menu before reporting the option, so the caller gets the complete UnitOption,
            // with its unit and factor.
            unitOptions.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label, fontWeight = if (option.unit == selectedUnit && option.factor == factor) FontWeight.SemiBold else FontWeight.Normal) },
                    onClick = {
                        expanded = false
                        onUnitChanged(option)
                    },
                )
            }
        }
    }
}
