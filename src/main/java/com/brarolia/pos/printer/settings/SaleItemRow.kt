/*
 * Draws sale line items inside a lazy list. SaleItemListContent is invoked per index: it renders
 * SaleItemRow for that item and adds a divider after every row but the last. SaleItemRow stacks
 * the product name, SKU and base unit, then a conversion line when the item was sold in a
 * different unit, and finally the quantity.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.shared.api.dto.SaleItemDto

/**
 * Rows are read from saleItems, but divider placement is decided by the last index of
 * lastIndexItems.
 */
class SaleItemListContent(
    private val saleItems: List<SaleItemDto>,
    private val lastIndexItems: List<SaleItemDto>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for saleItems, or the list access throws
        // IndexOutOfBoundsException.
        val item = saleItems[index]
        SaleItemRow(item)
        // Divider between rows, none after the last one
        if (index < lastIndexItems.lastIndex) {
            HorizontalDivider(color = EnaroPalette.Border)
        }
    }
}

/** One sale line: name, SKU, base unit, the unit it was sold in and the quantity. */
@Composable
fun SaleItemRow(item: SaleItemDto) {
    val dto = item
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(text = dto.productName, fontWeight = FontWeight.SemiBold)
        Text(
            text = "SKU: ${dto.sku}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = "Unidad base: ${dto.baseUnit}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The conversion line appears only when the units differ. Example: quantity 2 with
        // quantityInBaseUnit 24 gives a ratio of 12. A quantity of 0.0 falls back to 1.0, which
        // avoids a NaN or infinite ratio.
        if (dto.selectedUnit != dto.baseUnit) {
            // How many base units one selected unit holds
            val ratio = if (dto.quantity != 0.0) dto.quantityInBaseUnit / dto.quantity else 1.0
            Text(
                text = "Vendido en: ${dto.selectedUnit} (1 = ${CurrencyFormatter.formatCompact(ratio)} ${dto.baseUnit.lowercase()})",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The quantity is shown in the selected unit, not converted to the base unit.
        Text(
            text = "Cantidad: ${CurrencyFormatter.formatCompact(dto.quantity)} ${dto.selectedUnit}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
