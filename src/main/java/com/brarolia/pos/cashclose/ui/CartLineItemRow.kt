/*
 * Draws one row of the cart list for the line at a given index. The row shows a numbered product
 * name beside a right-aligned quantity and line total. When the line has a discount, a second
 * caption line follows, and a divider closes each row. Every value is read from the list the row
 * was built with, so the index must fall within that list.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as TypographyKt
import com.brarolia.pos.shared.api.dto.CartLineDto

/**
 * Keeps the cart lines so the list can call the instance with only an index, reading the current
 * contents of the given list on each call.
 */
class CartLineItemRow(
    private val cartLines: List<CartLineDto>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside cartLines, so the list's item
        // count must match this list's size.
        val line = cartLines[index]
        // Column: full width, 9dp vertical padding
        Column(Modifier.fillMaxWidth().padding(vertical = 9.dp)) {
            // Row: full width, 10dp spacing
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Inner row with weight 1: line number and product name
                Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    // The shown position is one-based, so index 0 displays 1.
                    Text((index + 1).toString(), color = PosPalette.Slate, style = TypographyKt.label)
                    Spacer(Modifier.width(8.dp))
                    Text(line.productName, fontSize = 14.sp, style = TypographyKt.body)
                }
                // Quantity and total use fixed 56dp and 96dp widths with end alignment, so the
                // numbers line up as columns across rows while the name takes the remaining width.
                Text(
                    formatQuantity(line.quantity),
                    Modifier.width(56.dp),
                    fontSize = 14.sp,
                    textAlign = TextAlign.End,
                    style = TypographyKt.numeric,
                )
                Text(
                    formatCents(line.lineTotalCents),
                    Modifier.width(96.dp),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End,
                    style = TypographyKt.numeric,
                )
            }
            // Discount line, shown only when the line has a discount
            if (line.lineDiscountCents > 0L) {
                // Zero or negative discounts show no caption; a positive one adds a 4dp gap before
                // it.
                Spacer(Modifier.height(4.dp))
                // Uses promoción when promotionName is null, so an unnamed discount reads "Desc.
                // promoción: −" followed by the formatted amount.
                val label = "Desc. ${line.promotionName ?: "promoción"}: −${formatCents(line.lineDiscountCents)}"
                Text(label, color = PosPalette.Success, fontSize = 12.sp, style = TypographyKt.caption)
            }
        }
        // The divider sits outside the padded column, so the 9dp vertical padding does not inset
        // it.
        HorizontalDivider(color = PosPalette.Steel)
    }
}
