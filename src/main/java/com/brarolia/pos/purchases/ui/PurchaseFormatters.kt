/*
 * Maps purchase data to display values: status labels and tones, fallback product names, and
 * received ratios clamped to the 0–1 range and printed as whole percentages.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.purchase.data.PurchaseItemInput
import com.brarolia.pos.shared.api.dto.PurchaseDto
import com.brarolia.pos.shared.api.dto.PurchaseItemDto

@Composable
internal fun StatusBadge(status: String) {
    // Any status other than the three listed, including unknown values, shows as "Cancelada" with
    // the error tone.
    val (label, tone) = when (status) {
        "COMPLETE" -> "Completa" to StatusTone.Success
        "PARTIAL" -> "Parcial" to StatusTone.Warning
        "DRAFT" -> "Borrador" to StatusTone.Neutral
        else -> "Cancelada" to StatusTone.Error
    }
    StatusChip(text = label, tone = tone)
}

/**
 * Trimmed name is used unless blank or equal to the product id, then the trimmed SKU, then a
 * placeholder.
 */
internal fun PurchaseItemInput.resolveDisplayName(): String = productName.trim()
    .takeIf { it.isNotBlank() && it != productId }
    ?: sku?.trim()?.takeIf { it.isNotBlank() }
    ?: "Producto sin nombre"

internal fun PurchaseItemDto.resolveProductName(): String = productName
    ?.trim()
    ?.takeIf { it.isNotBlank() && it != productId }
    ?: sku?.trim()?.takeIf { it.isNotBlank() }
    ?: "Producto sin nombre"

/**
 * The guard avoids dividing by zero; received 12 of 10 clamps to 1.
 */
internal fun PurchaseItemDto.receivedRatio(): Float = if (expectedQuantity > 0) {
    (receivedQuantity / expectedQuantity).toFloat().coerceIn(0f, 1f)
} else {
    0f
}

/**
 * Totals are pooled, so over-received lines offset others: 10/4 and 5/7 give 11/15 ≈ 0.73.
 */
internal fun PurchaseDto.overallProgress(): Float {
    val expected = items.sumOf { it.expectedQuantity }
    if (expected <= 0.0) return 0f
    val received = items.sumOf { it.receivedQuantity }
    return (received / expected).toFloat().coerceIn(0f, 1f)
}

internal fun List<PurchaseItemInput>.sumLineQuantities(): Double = sumOf { it.quantityExpectedBase }

internal fun Float.formatPercent(): String {
    val clamped = coerceIn(0f, 1f)
    // toInt truncates, so 0.733 shows as "73 %" and 0.999 as "99 %".
    return "${(clamped * 100).toInt()} %"
}
