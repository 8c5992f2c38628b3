/*
 * Builds the product form's display summary from name, SKU, tiers, cost and an optional
 * duplicate-key rejection. buildFormStatus derives three requirement flags, picks one prioritised
 * message and tone, sets marks for the general and price sections, and takes canSave from
 * canSaveProduct.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.PriceTierDto

data class ProductFormStatus(
    val requirements: List<ProductFormRequirement>,
    val generalMark: FormMark,
    val priceMark: FormMark,
    val message: String,
    val tone: MessageTone,
    val canSave: Boolean,
    /**
     * Mensaje de bloqueo por clave duplicada, o null. Cuando no es null, el resumen
     * ([message]/[generalMark]) lo refleja como bloqueo.
     */
    val skuRejectedMessage: String? = null,
    /** Aviso de precios por debajo del costo, o null. */
    val belowCostMessage: String?,
)

fun buildFormStatus(
    name: String,
    sku: String,
    tiers: List<PriceTierDto>,
    costCents: Long?,
    skuRejectedMessage: String?,
): ProductFormStatus {
    val hasName = name.isNotBlank()
    val hasSku = sku.isNotBlank()
    /**
     * Uses the same tier check as canSaveProduct: an empty list counts as no price, and so does
     * any tier priced at 0.
     */
    val hasPrice = tiers.isNotEmpty() && tiers.all { it.pricePerUnit > 0 }
    /**
     * Computed once and reused for the message, priceMark and belowCostMessage.
     */
    val warning = BelowCostValidator.buildWarning(BelowCostValidator.belowCostTiers(tiers, costCents), tiers.size)
    val message: String
    val tone: MessageTone
    /**
     * Branches are tried in order: a duplicate key outranks a below-cost warning, which outranks
     * missing fields. For example, a blank name plus a duplicate key still shows the key message
     * with the Blocking tone.
     */
    when {
        skuRejectedMessage != null -> {
            message = "Cambia la clave: ya existe un producto con esa clave."
            tone = MessageTone.Blocking
        }
        warning != null -> {
            message = warning
            tone = MessageTone.Blocking
        }
        !hasName && !hasSku -> {
            message = "Captura el nombre y la clave para guardar."
            tone = MessageTone.Neutral
        }
        !hasName -> {
            message = "Captura el nombre para guardar."
            tone = MessageTone.Neutral
        }
        !hasSku -> {
            message = "Captura la clave (SKU) para guardar."
            tone = MessageTone.Neutral
        }
        !hasPrice -> {
            message = "Agrega un precio (mayor a 0) en la pestaña Precios para guardar."
            tone = MessageTone.Neutral
        }
        else -> {
            message = "Listo para guardar."
            tone = MessageTone.Ready
        }
    }
    return ProductFormStatus(
        requirements = listOf(
            ProductFormRequirement("Nombre", "Como aparece en la lista y en el ticket.", hasName),
            ProductFormRequirement("SKU / Clave", "Con ella buscas y cobras el producto.", hasSku),
            ProductFormRequirement("Precio mayor a 0", "Captura el primer tramo en la pestaña Precios.", hasPrice),
        ),
        generalMark = when {
            // A duplicate key marks the general section Rejected even when both name and SKU are
            // filled in.
            skuRejectedMessage != null -> FormMark.Rejected
            hasName && hasSku -> FormMark.None
            else -> FormMark.Pending
        },
        priceMark = when {
            // A below-cost warning takes precedence over a missing price, so priceMark is Rejected
            // rather than Pending.
            warning != null -> FormMark.Rejected
            !hasPrice -> FormMark.Pending
            else -> FormMark.None
        },
        message = message,
        tone = tone,
        canSave = canSaveProduct(name, sku, tiers, costCents),
        skuRejectedMessage = skuRejectedMessage,
        belowCostMessage = warning,
    )
}
