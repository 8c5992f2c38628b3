package com.brarolia.pos.shared.sync.model

/** Data modules that sync pulls and that screens watch for changes. */
enum class ReportType {
    CATALOG,
    STOCK,
    SALES,
    RETURNS,
    USERS,
    CUSTOMERS,
    SUPPLIERS,
    INVENTORY_MOVEMENTS,
    CASH_CLOSES,
    PURCHASES,
    INVENTORY_LOTS,
    PROMOTIONS,
    CAJA_SHIFTS,
    DAY_SEALS,
}
