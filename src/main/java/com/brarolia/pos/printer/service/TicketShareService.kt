package com.brarolia.pos.printer.service

import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.TicketShareLinkResponseDto

/**
 * Both operations report failures through Result instead of throwing.
 */
interface TicketShareService {
    suspend fun sendTicket(
        ticket: TicketDataDto,
        channel: String,
        recipient: String,
        note: String,
    ): Result<Unit>

    suspend fun createShareLink(
        ticket: TicketDataDto,
        provider: String,
    ): Result<TicketShareLinkResponseDto>
    }
