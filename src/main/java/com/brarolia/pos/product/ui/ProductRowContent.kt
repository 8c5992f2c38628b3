/*
 * Supplies composable renderers for a product list. Each cell lambda takes a ProductSummaryDto and
 * draws one field, and the last three draw fixed title, icon and label content. Every style comes
 * from a theme text style recoloured with a palette colour, and missing data is shown as an em
 * dash.
 */
package com.brarolia.pos.product.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as Theme
import com.brarolia.pos.shared.api.dto.ProductSummaryDto

internal object ProductRowContent {
    /**
     * Limited to one line with an ellipsis, so a long name is cut off rather than wrapping.
     */
    val nameLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        val style = Theme.getCaptionTextStyle().copy(color = PosPalette.Carbon)
        Text(dto.name, overflow = TextOverflow.Ellipsis, maxLines = 1, style = style)
    }

    val skuLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        val style = Theme.getButtonTextStyle().copy(color = PosPalette.Steel)
        Text(dto.sku, overflow = TextOverflow.Ellipsis, maxLines = 1, style = style)
    }

    /**
     * A null price shows "—". Otherwise the cents value, such as 1250, goes to formatCents and is
     * never converted here.
     */
    val priceLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        Text(
            text = dto.basePriceCents?.let { CurrencyFormatter.formatCents(it) } ?: "—",
            maxLines = 1,
            style = Theme.getSubtitleTextStyle().copy(color = PosPalette.Carbon),
        )
    }

    val baseUnitLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        val style = Theme.getLabelTextStyle().copy(color = PosPalette.Carbon)
        Text(dto.baseUnit, overflow = TextOverflow.Ellipsis, maxLines = 1, style = style)
    }

    /**
     * An empty name list joins to an empty string, which ifEmpty turns into "—". With no maxLines
     * set, a long list can wrap.
     */
    val categoriesLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        Text(dto.categoryNames.joinToString(", ").ifEmpty { "—" }, style = Theme.getCaptionTextStyle().copy(color = PosPalette.Steel))
    }

    /**
     * The boolean is shown as the text "Si" or "No".
     */
    val sellsByWeightLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        Text(
            if (dto.sellsByWeight) "Si" else "No",
            style = Theme.getLabelTextStyle().copy(color = PosPalette.Carbon),
        )
    }

    /**
     * An active product gets the Success tone and an inactive one gets the Neutral tone.
     */
    val activeStatusLambda: @Composable (ProductSummaryDto) -> Unit = { dto ->
        StatusChip(
            text = if (dto.isActive) "Activo" else "Inactivo",
            tone = if (dto.isActive) StatusTone.Success else StatusTone.Neutral,
        )
    }

    val titleLambda: @Composable () -> Unit = { Text("Producto") }
    /**
     * A null contentDescription leaves the icon with no spoken label.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }
    val allCategoriesLabelLambda: @Composable () -> Unit = {
        Text("Todas las categorías", style = Theme.getCaptionTextStyle())
    }
}
