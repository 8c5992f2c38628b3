/*
 * Holds the business text and SKU flag that configure a printed ticket.
 */
package com.brarolia.pos.printer.settings

data class TicketTemplateSettings(
    val businessName: String,
    val branchName: String,
    val address: String,
    val footerMessage: String,
    val showSku: Boolean,
)
