package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrinterConfigDto(
    val enabled: Boolean = false,
    val type: PrinterType = PrinterType.USB,
    /** USB: name of the installed printer; ETHERNET: "host:port". */
    val address: String = "",
    val paperWidth: PaperWidth = PaperWidth.MM_80,
    val openDrawerOnSale: Boolean = true,
    /** Drawer kick pin, 2 or 5. */
    val drawerPin: Int = 2,
)
