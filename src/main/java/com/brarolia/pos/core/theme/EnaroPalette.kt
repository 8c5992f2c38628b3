/*
 * Defines the app's colours as one object: base Color constants first, then two tiers of aliases
 * that copy those base values under the names the screens read. Object properties initialise top
 * to bottom, and each alias is declared after the value it copies. Changing a base colour on its
 * own line therefore carries through to every alias that copies it, directly or through another
 * alias.
 */
package com.brarolia.pos.core.theme

import androidx.compose.ui.graphics.Color

object EnaroPalette {
    /**
     * These are the base colours. EnaroExtendedColors takes its defaults from them, and
     * ModalDrawerScaffold provides EnaroExtendedColors() with no arguments, so code reading
     * ThemeColors.LocalThemeColors under it gets exactly these values.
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
    val SidebarDivider = Color(0x14FFFFFF)
    val SidebarHover = Color(0x0FFFFFFF)

    // Other names the screens read for the same colours.
    val Accent = Primary
    val AlertBackground = WarningBg
    val AlertForeground = WarningText
    /**
     * Ice backs many names here (Background, HeaderBackground, Hover, Panel, most Surface names
     * and more), so editing Ice changes them all at once.
     */
    val Background = Ice
    val BodyText = Carbon
    val BorderSubtle = Border
    val Brand = Primary
    val ColorPrimary = Primary
    val DangerContainer = DangerBg
    val Divider = Border
    /**
     * Error is Danger itself while TextError below is DangerText, so the two names give different
     * colours.
     */
    val Error = Danger
    val FieldBackground = White
    val HeaderBackground = Ice
    val Highlight = Warning
    val HighlightStrong = WarningText
    val HighlightSurface = WarningBg
    val Hover = Ice
    val IconTint = Steel
    val InactiveTint = SidebarInactive
    val InfoContainer = InfoBg
    val Ink = Carbon
    val InkMuted = Steel
    val Mist = Ice
    val Muted = Steel
    val NoticeBackground = InfoBg
    val NoticeContent = InfoText
    val OnAccent = White
    val OnDangerContainer = DangerText
    val OnInfoContainer = InfoText
    val OnSuccessContainer = SuccessText
    val Outline = Border
    val PageInk = Carbon
    val Panel = Ice
    /**
     * PrimarySoft, SurfaceSelected and the lower-case accentSoft and primaryContainer all read
     * InfoBg rather than a Primary value, so changing Primary or PrimaryDark leaves them as they
     * are.
     */
    val PrimarySoft = InfoBg
    val Slate = SidebarInactive
    val SoldSurface = SuccessBg
    val SoldText = SuccessText
    val StatusBg = Ice
    /**
     * SteelContent and SuccessContent are White, not Steel or Success, so they follow only a
     * change to White.
     */
    val SteelContent = White
    val Subtle = SidebarInactive
    val SubtleInfo = InfoBg
    val SuccessBackground = SuccessBg
    val SuccessContainer = SuccessBg
    val SuccessContent = White
    val SuccessSoft = SuccessBg
    val SuccessSurface = SuccessBg
    val SummaryBackground = Ice
    val Surface = White
    val SurfaceAlt = Ice
    val SurfaceBase = White
    val SurfaceCard = White
    val SurfaceMuted = Ice
    val SurfaceSelected = InfoBg
    val SurfaceSubtle = Ice
    val SurfaceVariant = Ice
    val TextDisabled = SidebarInactive
    val TextError = DangerText
    val TextMuted = Steel
    val TextOnDark = White
    val TextOnDarkSub = SidebarInactive
    val TextPrimary = Carbon
    val TextSecondary = Steel
    val Track = Border
    val WarningContainer = WarningBg
    val WarningSurface = WarningBg

    // Lower-case names the screens read; their JVM names keep them apart from the capitalised getters.
    @get:JvmName("accent") val accent = Accent
    /**
     * Each lower-case name copies its capitalised alias, which may itself copy a base colour; for
     * example, divider reads Divider, which reads Border, so editing Border reaches divider
     * without touching this line.
     */
    @get:JvmName("background") val background = Background
    @get:JvmName("border") val border = Border
    @get:JvmName("carbon") val carbon = Carbon
    @get:JvmName("danger") val danger = Danger
    @get:JvmName("dangerBg") val dangerBg = DangerBg
    @get:JvmName("dangerText") val dangerText = DangerText
    @get:JvmName("divider") val divider = Divider
    @get:JvmName("error") val error = Error
    @get:JvmName("highlight") val highlight = Highlight
    @get:JvmName("ice") val ice = Ice
    @get:JvmName("iconTint") val iconTint = IconTint
    @get:JvmName("infoBg") val infoBg = InfoBg
    @get:JvmName("infoText") val infoText = InfoText
    @get:JvmName("mist") val mist = Mist
    @get:JvmName("muted") val muted = Muted
    @get:JvmName("onAccent") val onAccent = OnAccent
    @get:JvmName("outline") val outline = Outline
    @get:JvmName("panel") val panel = Panel
    @get:JvmName("primary") val primary = Primary
    @get:JvmName("primaryDark") val primaryDark = PrimaryDark
    @get:JvmName("sidebarInactive") val sidebarInactive = SidebarInactive
    @get:JvmName("steel") val steel = Steel
    @get:JvmName("success") val success = Success
    @get:JvmName("successBg") val successBg = SuccessBg
    @get:JvmName("successText") val successText = SuccessText
    @get:JvmName("surface") val surface = Surface
    @get:JvmName("surfaceAlt") val surfaceAlt = SurfaceAlt
    @get:JvmName("surfaceMuted") val surfaceMuted = SurfaceMuted
    @get:JvmName("surfaceVariant") val surfaceVariant = SurfaceVariant
    @get:JvmName("textMuted") val textMuted = TextMuted
    @get:JvmName("textPrimary") val textPrimary = TextPrimary
    @get:JvmName("textSecondary") val textSecondary = TextSecondary
    @get:JvmName("warning") val warning = Warning
    @get:JvmName("warningBg") val warningBg = WarningBg
    @get:JvmName("warningContainer") val warningContainer = WarningContainer
    @get:JvmName("warningText") val warningText = WarningText
    @get:JvmName("white") val white = White
    val accentSoft = InfoBg
    val dangerSoft = DangerBg
    val errorBg = DangerBg
    val errorText = DangerText
    val iconContainer = Ice
    val infoBorder = Info
    val infoIcon = Info
    val infoIconBg = InfoBg
    val onPrimary = White
    val onSurface = Carbon
    val onWarningContainer = WarningText
    val primaryContainer = InfoBg
    val text = Carbon
    val warningColor = Warning
}
