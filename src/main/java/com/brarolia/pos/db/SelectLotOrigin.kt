package com.brarolia.pos.db

/** Fila del origen de un lote: tipo, referencia y folio. */
data class SelectLotOrigin(
    val source_type: String,
    val source_ref: String?,
    val source_folio: String?,
)
