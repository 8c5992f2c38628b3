package com.brarolia.pos.core.report

/** How a [ReportCell] is read and formatted. */
enum class ColumnType { TEXT, DATE, NUMBER, MONEY_CENTS, PERCENT }
