/*
 * Renders each field of one ImportRowResult as its own composable lambda, so an import preview
 * table can lay out the row number, name, SKU, status chip and error text as separate cells. Blank
 * values show as an em dash instead of empty text.
 */
package com.brarolia.pos.product.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles.getCaptionTextStyle
import com.brarolia.pos.core.theme.TextStyles.getOverlineTextStyle
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.ImportRowResult

/**
 * Micro-composables for rendering a single import row result.
 * Each composable has single responsibility: row number, identity, or validation status.
 */
object ImportRowComposables {

    val rowNumber: @Composable (ImportRowResult) -> Unit = { row ->
        Text(
            text = row.rowNumber.toString(),
            style = getOverlineTextStyle()
        )
    }

    val productName: @Composable (ImportRowResult) -> Unit = { row ->
        Text(
            text = row.productName.ifBlank { "—" },
            style = getCaptionTextStyle(),
            color = PosPalette.Carbon
        )
    }

    val productSku: @Composable (ImportRowResult) -> Unit = { row ->
        Text(
            text = row.productSku.ifBlank { "—" },
            style = getOverlineTextStyle()
        )
    }

    /**
     * The tone comes from an exact string match: only "VALID" gets Success, and any other value,
     * including a different casing, shows Error.
     */
    val validationStatus: @Composable (ImportRowResult) -> Unit = { row ->
        StatusChip(
            text = actionLabel(row),
            tone = if (row.status == "VALID") StatusTone.Success else StatusTone.Error
        )
    }

    /**
     * Errors are joined with "; ", so ["Missing SKU", "Bad price"] reads "Missing SKU; Bad price".
     * An empty list joins to an empty string and shows the em dash.
     */
    val validationErrors: @Composable (ImportRowResult) -> Unit = { row ->
        Text(
            text = row.errors.joinToString("; ").ifBlank { "—" },
            style = getCaptionTextStyle(),
            color = PosPalette.Steel
        )
    }
}
