package com.brarolia.pos.sync

/** Status choice of the sales history; [queryValue] is what the history query takes (null = any). */
enum class SaleStatusFilter(val label: String) {
    All("Todas"), Completed("Completadas"), Voided("Anuladas"), Returned("Con devolución");

    fun queryValue(): String? = if (this == All) null else name.uppercase()
}
