package com.brarolia.pos.core.ui.components

/** One option of a segmented control. */
data class EnaroSegmentOption<T>(val value: T, val label: String)
