/*
 * Builds the text for sharing a ticket. normalizePhone hands the phone number to MxPhone.
 * buildTicketMessage formats the cents total with MoneyFormatter. buildWhatsAppLink URL-encodes
 * that message into the text parameter of a wa.me link.
 */
package com.brarolia.pos.postsale

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.util.MxPhone
import io.ktor.http.encodeURLParameter

fun normalizePhone(phone: String): String? = MxPhone.normalize(phone)

/**
 * The seven-day availability notice is fixed wording and is not derived from the link.
 */
fun buildTicketMessage(shopName: String, folio: String, totalCents: Long, link: String): String =
    "¡Hola! Tu ticket de $shopName (folio $folio, total ${MoneyFormatter.formatCents(totalCents)}) " +
        "está aquí: $link (disponible 7 días)"

// El teléfono se antepone con la lada de país de México (52).
fun buildWhatsAppLink(phone: String, shopName: String, folio: String, totalCents: Long, link: String): String =
    "https://wa.me/52$phone?text=${buildTicketMessage(shopName, folio, totalCents, link).encodeURLParameter()}"
