package com.brarolia.pos.cart

import com.brarolia.pos.shared.api.dto.CajaShiftDto
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Local system date as yyyy-MM-dd, so string comparison follows date order.
 */
fun todayIso(): String = Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()

/** Permitido si hay bypass o el turno pertenece al cajero. */
fun isAllowedCashier(bypass: Boolean, cashierUserId: String?, shift: CajaShiftDto?): Boolean =
  bypass || (cashierUserId != null && shift?.cashierUserId == cashierUserId)
