/*
 * Declares the printing operations that callers use: ticket data for sales and cash register
 * closes, printer and logo settings to read and save, and current logo and post-sale state. The
 * interface holds no behaviour; implementations supply it all.
 */
package com.brarolia.pos.printer.service

import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.TicketDataDto

interface PrinterService {
    fun renderTicket(saleId: String, isReprint: Boolean): TicketDataDto

    fun buildCloseTicket(close: CashRegisterCloseDto): TicketDataDto

    fun getPrinterConfig(): PrinterConfigDto

    fun savePrinterConfig(config: PrinterConfigDto)

    fun loadLogoFile(key: String, defaultValue: String): String

    fun saveLogoFile(key: String, value: String)

    fun getLogoConfig(): LogoConfig

    /**
     * Overloads the PostSaleConfig setter below, and Kotlin picks one by the argument's static
     * type.
     */
    fun setCurrentState(state: LogoConfig)

    fun fetchTemplate(saleId: String): Long?

    fun currentState(): PostSaleConfig

    /**
     * Pairs with currentState, which returns PostSaleConfig, not LogoConfig.
     */
    fun setCurrentState(state: PostSaleConfig)
}
