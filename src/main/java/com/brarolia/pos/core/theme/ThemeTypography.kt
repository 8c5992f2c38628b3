package com.brarolia.pos.core.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.resources.ResourceKeys
import app.resources.inter_bold
import app.resources.inter_medium
import app.resources.inter_regular
import app.resources.inter_semibold
import app.resources.jetbrains_mono_medium
import app.resources.jetbrains_mono_regular
import org.jetbrains.compose.resources.Font

object ThemeTypography {

    /**
     * Built once at class load from library font families, not from the font resources loaded in
     * currentTypography. LocalTypography's default returns this same instance each time.
     */
    private val typographyDefaults = buildTextStyles(FontFamily.SansSerif, FontFamily.Monospace)
    val LocalTypography: ProvidableCompositionLocal<EnaroTypeSet> = staticCompositionLocalOf { typographyDefaults }

    /**
     * Line height scales with font size. Large heading is 1.2 (28 → 33.6), the other headings 1.3
     * (22 → 28.6, 18 → 23.4), body 1.5 (15 → 22.5, 13 → 19.5) and mono 1.4 (15 → 21, 13 → 18.2, 24
     * → 33.6). Changing a size means recomputing its height.
     */
    private fun buildTextStyles(interFamily: FontFamily, jetBrainsMonoFamily: FontFamily): EnaroTypeSet {
        fun style(size: Int, weight: FontWeight, family: FontFamily, lineHeight: Double) =
            TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = family, lineHeight = lineHeight.sp)
        return EnaroTypeSet(
            h1 = style(28, FontWeight.Bold, interFamily, 33.6),
            h2 = style(22, FontWeight.Bold, interFamily, 28.6),
            // Unlike the larger headings, this one uses the weight paired with Inter Medium, not Bold.
            h3 = style(18, FontWeight.Medium, interFamily, 23.4),
            body = style(15, FontWeight.Normal, interFamily, 22.5),
            bodySmall = style(13, FontWeight.Normal, interFamily, 19.5),
            // The mono family registers only Regular and Medium files, and every mono style here uses
            // the Regular weight.
            monoData = style(15, FontWeight.Normal, jetBrainsMonoFamily, 21.0),
            monoSmall = style(13, FontWeight.Normal, jetBrainsMonoFamily, 18.2),
            monoLarge = style(24, FontWeight.Normal, jetBrainsMonoFamily, 33.6),
        )
    }

    @Composable
    fun currentTypography(): EnaroTypeSet {
        // Each weight below is paired with its own font file: Regular, Medium, Semibold, Bold. The
        // same weights appear in the styles built by buildTextStyles.
        val interFamily = FontFamily(
            Font(ResourceKeys.font.inter_regular, FontWeight.Normal),
            Font(ResourceKeys.font.inter_medium, FontWeight.Medium),
            Font(ResourceKeys.font.inter_semibold, FontWeight.SemiBold),
            Font(ResourceKeys.font.inter_bold, FontWeight.Bold),
        )
        val monoFamily = FontFamily(
            Font(ResourceKeys.font.jetbrains_mono_regular, FontWeight.Normal),
            Font(ResourceKeys.font.jetbrains_mono_medium, FontWeight.Medium),
        )
        // Rebuild only when a font family changed or nothing is remembered yet
        return remember(interFamily, monoFamily) { buildTextStyles(interFamily, monoFamily) }
    }

    /**
     * The display slots keep Material's defaults. h2, h3 and body each fill two slots, and the label
     * slots take the mono styles. body and bodySmall are also copied with the weight paired with
     * Inter Medium.
     */
    fun toMaterialTypography(typography: EnaroTypeSet): Typography = Typography(
        headlineLarge = typography.h1,
        headlineMedium = typography.h2,
        headlineSmall = typography.h3,
        titleLarge = typography.h2,
        titleMedium = typography.h3,
        titleSmall = typography.body.copy(fontWeight = FontWeight.Medium),
        bodyLarge = typography.body,
        bodyMedium = typography.body,
        bodySmall = typography.bodySmall,
        labelLarge = typography.monoData,
        labelMedium = typography.bodySmall.copy(fontWeight = FontWeight.Medium),
        labelSmall = typography.monoSmall,
    )
}
