/*
 * Builds the app's light Material colour scheme and the composition local for extended colours,
 * both from EnaroPalette.
 */
package com.brarolia.pos.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Only a light scheme is defined here. It maps palette colours to Material roles, and several
 * surface-container roles are fixed to plain white rather than to a palette colour.
 */
object ThemeColors {

    /**
     * Returns the one instance created at class load. Every colour keeps its default.
     */
    val LocalThemeColors: ProvidableCompositionLocal<EnaroExtendedColors> = staticCompositionLocalOf { EnaroExtendedColors() }

    /**
     * A new scheme is built on every call; nothing here caches it.
     */
    fun getMaterialColorScheme(): ColorScheme = lightColorScheme(
        primary = EnaroPalette.Primary,
        onPrimary = EnaroPalette.White,
        primaryContainer = EnaroPalette.Ice,
        onPrimaryContainer = EnaroPalette.Carbon,
        secondary = EnaroPalette.Steel,
        onSecondary = EnaroPalette.White,
        secondaryContainer = EnaroPalette.Ice,
        onSecondaryContainer = EnaroPalette.Carbon,
        background = EnaroPalette.White,
        onBackground = EnaroPalette.Carbon,
        surface = EnaroPalette.White,
        onSurface = EnaroPalette.Carbon,
        surfaceVariant = EnaroPalette.Ice,
        onSurfaceVariant = EnaroPalette.Steel,
        inverseSurface = EnaroPalette.Carbon,
        inverseOnSurface = EnaroPalette.White,
        error = EnaroPalette.Danger,
        onError = EnaroPalette.White,
        errorContainer = EnaroPalette.DangerBg,
        onErrorContainer = EnaroPalette.DangerText,
        outline = EnaroPalette.Border,
        outlineVariant = EnaroPalette.Border,
        surfaceBright = Color.White,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = EnaroPalette.Ice,
        surfaceContainerLow = EnaroPalette.White,
        surfaceContainerLowest = Color.White,
        surfaceDim = EnaroPalette.Ice,
    )
}
