/*
 * Declares suspending operations that email a rendered ticket to a customer and create a share
 * link for it, each returning its outcome as a Result.
 */
package com.brarolia.pos.printer.service

import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.TicketShareLinkResponseDto

interface TicketShareService {
    suspend fun sendTicket(
        ticketData: TicketDataDto,
        email: String,
        customerName: String,
        storeName: String,
    ): Result<Unit>

    suspend fun createShareLink(
        ticketData: TicketDataDto,
        storeName: String,
    ): Result<TicketShareLinkResponseDto>
    }
