package com.brarolia.pos.printer.service

import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.TicketDataDto

interface PrinterService {
    fun renderTicket(template: String, preview: Boolean): TicketDataDto

    fun buildCloseTicket(close: CashRegisterCloseDto): TicketDataDto

    fun getPrinterConfig(): PrinterConfigDto

    fun savePrinterConfig(config: PrinterConfigDto): Unit?

    fun loadLogoFile(directory: String, fileName: String): Any?

    fun saveLogoFile(directory: String, fileName: String): Unit?

    fun getLogoConfig(): LogoConfig

    /**
     * Overloaded by the PostSaleConfig version below; Kotlin picks one by the argument's static
     * type.
     */
    fun setCurrentState(state: LogoConfig): Unit?

    fun fetchTemplate(name: String): Any?

    fun getCurrentState(): PostSaleConfig

    /**
     * Pairs with getCurrentState, which returns PostSaleConfig, not LogoConfig.
     */
    fun setCurrentState(state: PostSaleConfig): Unit?
}
