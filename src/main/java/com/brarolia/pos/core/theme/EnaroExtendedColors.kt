package com.brarolia.pos.core.theme

import androidx.compose.ui.graphics.Color

/**
 * Datos de color adicionales que no estan en el ColorScheme estandar de M3.
 * Ordenado por funcion semantica.
 */
data class EnaroExtendedColors(
    // Brand / institucional
    val primary: Color = EnaroPalette.Primary,
    val primaryDark: Color = EnaroPalette.PrimaryDark,
    // Neutros
    val carbon: Color = EnaroPalette.Carbon,
    val white: Color = EnaroPalette.White,
    val ice: Color = EnaroPalette.Ice,
    val steel: Color = EnaroPalette.Steel,
    val border: Color = EnaroPalette.Border,
    // Exito
    val success: Color = EnaroPalette.Success,
    val successBg: Color = EnaroPalette.SuccessBg,
    val successText: Color = EnaroPalette.SuccessText,
    // Advertencia
    val warning: Color = EnaroPalette.Warning,
    val warningBg: Color = EnaroPalette.WarningBg,
    val warningText: Color = EnaroPalette.WarningText,
    // Peligro
    val danger: Color = EnaroPalette.Danger,
    val dangerBg: Color = EnaroPalette.DangerBg,
    val dangerText: Color = EnaroPalette.DangerText,
    // Info
    val info: Color = EnaroPalette.Info,
    val infoBg: Color = EnaroPalette.InfoBg,
    val infoText: Color = EnaroPalette.InfoText,
    // Sidebar
    val sidebarInactive: Color = EnaroPalette.SidebarInactive,
    val sidebarDivider: Color = EnaroPalette.SidebarDivider,
    val sidebarHover: Color = EnaroPalette.SidebarHover,
)
