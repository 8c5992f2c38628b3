package com.brarolia.pos.cashclose.ui

import com.brarolia.pos.postsale.PostSaleDecision

/** Datos de la venta usados en la posventa. */
internal data class PostSaleInfo(
    val saleId: String,
    val folio: String,
    val totalCents: Long,
    val businessName: String,
    val decision: PostSaleDecision,
)
