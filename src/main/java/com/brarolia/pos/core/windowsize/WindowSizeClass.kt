package com.brarolia.pos.core.windowsize

/**
 * Window width class and width in dp, using M3 adaptive layout breakpoints.
 *
 * - [WindowWidthClass.Compact]: phones and small-width windows (< 600dp) — drawer disabled
 * - [WindowWidthClass.Medium]: small tablets and foldables (600dp – 839dp)
 * - [WindowWidthClass.Expanded]: tablets/desktop (≥ 840dp)
 */
data class WindowSizeClass(
    val width: WindowWidthClass,
    val widthDp: Int,
) {
    val isCompact: Boolean get() = width == WindowWidthClass.Compact
    val isMedium: Boolean get() = width == WindowWidthClass.Medium
    val isExpanded: Boolean get() = width == WindowWidthClass.Expanded
    /**
     * isNotExpanded is true for both Compact and Medium, so it is not the negation of isCompact.
     */
    val isNotExpanded: Boolean get() = width != WindowWidthClass.Expanded
}

/** Width classes at the breakpoints of [WindowSizeProvider]. */
enum class WindowWidthClass { Compact, Medium, Expanded }
