package com.brarolia.pos.reports

/** One unified operation row. */
data class OperationRow(
    val kind: OperationsRowKind,
    val dateTime: String,
    val folio: String,
    val reference: String?,
    /** User who registered the row, if known. */
    val actor: String?,
    val amountCents: Long?,
    val quantity: String?,
    val detail: String,
)
