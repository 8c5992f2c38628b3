package com.brarolia.pos.dashboard

/** Today's headline figures: sales, ticket count and an optional percentage change. */
data class HeroToday(val salesCents: Long, val ticketCount: Int, val deltaPct: Double?)
