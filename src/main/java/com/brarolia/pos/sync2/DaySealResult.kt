/*
 * Outcomes of a seal submission: sealed or incomplete with the server's acknowledgement, or not
 * verified with a reason.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.shared.api.dto.DaySealAckDto

sealed interface DaySealResult {
    data class Sealed(val ack: DaySealAckDto) : DaySealResult

    data class NotVerified(val reason: String) : DaySealResult

    data class Incomplete(val ack: DaySealAckDto) : DaySealResult
}
