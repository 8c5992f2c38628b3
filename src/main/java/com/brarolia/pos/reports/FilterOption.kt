package com.brarolia.pos.reports

/** One entry of a report filter: an id and its display name. */
data class FilterOption(val id: String, val name: String)
