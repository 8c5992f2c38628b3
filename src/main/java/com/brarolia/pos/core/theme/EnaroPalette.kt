package com.brarolia.pos.core.theme

import androidx.compose.ui.graphics.Color

object EnaroPalette {
    /**
     * Colors are ARGB with alpha first, so 0xFF means fully opaque.
     */
    val Primary = Color(0xFF0052CC)
    val PrimaryDark = Color(0xFF003D99)
    val Carbon = Color(0xFF1A1A2E)
    val White = Color(0xFFFAFBFC)
    val Ice = Color(0xFFF1F5F9)
    val Steel = Color(0xFF6B7280)
    val Border = Color(0xFFE2E8F0)
    val Success = Color(0xFF10B981)
    val SuccessBg = Color(0xFFECFDF5)
    val SuccessText = Color(0xFF059669)
    val Warning = Color(0xFFF59E0B)
    val WarningBg = Color(0xFFFFFBEB)
    val WarningText = Color(0xFFD97706)
    val Danger = Color(0xFFEF4444)
    val DangerBg = Color(0xFFFEF2F2)
    val DangerText = Color(0xFFDC2626)
    val Info = Color(0xFF3B82F6)
    val InfoBg = Color(0xFFEFF6FF)
    val InfoText = Color(0xFF2563EB)

    val SidebarInactive = Color(0xFF94A3B8)
    /**
     * Sidebar divider and hover are white at low alpha (0x14 ≈ 8%, 0x0F ≈ 6%), so they only
     * lighten the surface beneath.
     */
    val SidebarDivider = Color(0x14FFFFFF)
    val SidebarHover = Color(0x0FFFFFFF)
}
