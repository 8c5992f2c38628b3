package com.brarolia.pos.dashboard

/** Window of the top-products list, each ending today: today, the last 7 days, this month. */
enum class Period { DAY, WEEK, MONTH }

/** What the top-products list ranks by. */
enum class Metric { UNITS, REVENUE }
