package com.brarolia.pos.reports

/** What an ABC analysis ranks products by. */
enum class AbcMetric(val label: String) { REVENUE("Ventas"), PROFIT("Ganancia") }

/** Pareto class of a ranked product. */
enum class AbcClass { A, B, C }

/** Where an inventory adjustment row comes from. */
enum class AdjustmentSource { ADJUSTMENT_IN, ADJUSTMENT_OUT, MANUAL_ENTRY }

/** Grouping of the sales trend. */
enum class SalesTrendPeriod { DAILY, WEEKLY, MONTHLY }

/** The transaction families of the operations report. */
enum class OperationsRowKind(val label: String) {
    CLEAN_SALE("Venta"),
    SALE_WITH_RETURN("Venta con devolución"),
    RETURN("Devolución"),
    WASTE("Merma"),
    VOIDED_SALE("Anulada");

    companion object {
        fun all(): Set<OperationsRowKind> = entries.toSet()
    }
}
