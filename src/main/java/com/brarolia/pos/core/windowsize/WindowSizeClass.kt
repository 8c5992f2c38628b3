package com.brarolia.pos.core.windowsize

/**
 * Window width class and width in dp, using M3 adaptive layout breakpoints.
 *
 * - [AuthSession.Compact]: phones and small-width windows (< 600dp) — drawer disabled
 * - [AuthSession.Medium]: small tablets and foldables (600dp – 839dp)
 * - [AuthSession.Expanded]: tablets/desktop (≥ 840dp)
 */
data class WindowSizeClass(
    val width: AuthSession,
    val widthDp: Int,
) {
    val isCompact: Boolean get() = width == AuthSession.Compact
    val isMedium: Boolean get() = width == AuthSession.Medium
    val isExpanded: Boolean get() = width == AuthSession.Expanded
    /**
     * isNotExpanded is true for both Compact and Medium, so it is not the negation of isCompact.
     */
    val isNotExpanded: Boolean get() = width != AuthSession.Expanded
}
