package com.brarolia.pos.shared.api.pricing

/** The status a user sets on a promotion; stored by name. */
enum class PromotionManualStatus { DRAFT, PUBLISHED, PAUSED }
