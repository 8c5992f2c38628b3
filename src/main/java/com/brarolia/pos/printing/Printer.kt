/*
 * Contract for printer back ends. Both operations suspend, so callers invoke them from coroutines.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.postsale.LogoImage
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.TicketDataDto

interface Printer {

    /**
     * Callers print an original unless they pass isCopy = true.
     */
    suspend fun printTicket(dto: TicketDataDto, config: PrinterConfigDto, logo: LogoImage?, isCopy: Boolean = false)

    suspend fun testConnection(config: PrinterConfigDto): Boolean
}
