package com.brarolia.pos.home

/** The dashboard's tap-target callbacks; each defaults to a no-op. */
data class HomeActions(
    val onOpenSalesHistory: () -> Unit = {},
    val onOpenSalesReports: () -> Unit = {},
    val onOpenReports: () -> Unit = {},
    val onOpenProfitReport: () -> Unit = {},
    val onOpenStockAlerts: () -> Unit = {},
    val onOpenCashClose: () -> Unit = {},
    val onUnlockProfit: () -> Unit = {},
)
