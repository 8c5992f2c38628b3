package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.TicketDataDto

/**
 * Failure is reported through the returned Result; businessName may be null.
 */
interface CloseEmailSender {
    suspend fun send(ticketData: TicketDataDto, recipient: String, businessName: String?): Result<Unit>
}
