package com.brarolia.pos.core.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle

/**
 * Each getter reads the nearest ThemeTypography.LocalTypography, so styles follow whatever
 * typography an enclosing provider supplied.
 */
object TextStyles {
    /**
     * ReadOnlyComposable holds because these only read a composition local and emit no UI.
     */
    @Composable
    @ReadOnlyComposable
    fun getHeadlineTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.headline

    @Composable
    @ReadOnlyComposable
    fun getBodyTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.body

    @Composable
    @ReadOnlyComposable
    fun getCaptionTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.caption

    @Composable
    @ReadOnlyComposable
    fun getLabelTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.label

    @Composable
    @ReadOnlyComposable
    fun getSubtitleTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.subtitle

    @Composable
    @ReadOnlyComposable
    fun getButtonTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.button

    @Composable
    @ReadOnlyComposable
    fun getOverlineTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.overline
}
