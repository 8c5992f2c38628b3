/*
 * Immutable state of the email-code step; defaults mean no submission, messages or cooldown.
 */
package com.brarolia.pos.auth.model

data class EmailVerification(
    val email: String,
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val resendCooldownSeconds: Int = 0,
)
