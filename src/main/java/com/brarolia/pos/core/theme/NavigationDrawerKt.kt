/*
 * Sets up the app theme around content. It reads the colour scheme and typography, then provides
 * the extended colours, that typography and the drawer flag as composition locals. Finally it
 * applies a MaterialTheme built from the same scheme, typography and ThemeShapes, so Material
 * components and the Enaro locals agree.
 */
package com.brarolia.pos.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

/**
 * The drawer is off wherever no provider sets it; WindowSizeProvider may override this.
 */
val LocalDrawerEnabled = compositionLocalOf { false }

/**
 * The "ui.compact_mode" preference; false, its stored default, where no provider sets it.
 */
val LocalCompactMode = compositionLocalOf { false }

@Composable
fun ModalDrawerScaffold(
    drawerEnabled: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colorScheme = ThemeColors.getMaterialColorScheme()
    val enaroTypo = ThemeTypography.currentTypography()

    CompositionLocalProvider(
        ThemeColors.LocalThemeColors provides EnaroExtendedColors(),
        ThemeTypography.LocalTypography provides enaroTypo,
        LocalDrawerEnabled provides drawerEnabled,
    ) {
        val materialTypography = ThemeTypography.toMaterialTypography(enaroTypo)

        MaterialTheme(
            colorScheme = colorScheme,
            shapes = ThemeShapes.materialShapes,
            typography = materialTypography,
            content = content,
        )
    }
}
