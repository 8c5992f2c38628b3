package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.TicketDataDto

/**
 * Failure is reported through the returned Result; message may be null.
 */
interface CloseEmailSender {
    suspend fun send(data: TicketDataDto, to: String, message: String?): Result<Unit>
}
