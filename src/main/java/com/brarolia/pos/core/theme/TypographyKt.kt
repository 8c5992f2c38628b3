/*
 * Maps named text roles onto fields of the typography the nearest provider supplies. Each
 * get…TextStyle function returns one field, and the label and strong styles add Medium weight to
 * theirs. The long list of properties at the end only gives further names for those functions.
 * Several roles share a field, so changing one typography field moves every role built on it.
 */
package com.brarolia.pos.core.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Each getter reads the nearest ThemeTypography.LocalTypography, so styles follow whatever
 * typography an enclosing provider supplied. The choices follow ThemeTypography.toMaterialTypography:
 * a label is Material's labelMedium, a button labelLarge and an overline labelSmall.
 */
object TextStyles {
    /**
     * Headline reads h2, while title and subtitle below both read h3, so getTitleTextStyle and
     * getSubtitleTextStyle give the same style.
     */
    @Composable
    @ReadOnlyComposable
    fun getHeadlineTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.h2

    @Composable
    @ReadOnlyComposable
    fun getBodyTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.body

    @Composable
    @ReadOnlyComposable
    fun getCaptionTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.bodySmall

    /**
     * Label is the caption field with Medium weight. Because copy builds a new TextStyle, the
     * provided bodySmall stays unchanged for getCaptionTextStyle.
     */
    @Composable
    @ReadOnlyComposable
    fun getLabelTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.bodySmall.copy(fontWeight = FontWeight.Medium)

    @Composable
    @ReadOnlyComposable
    fun getSubtitleTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.h3

    /**
     * Button and getValueTextStyle both read monoData, so a button label and a value share one
     * style.
     */
    @Composable
    @ReadOnlyComposable
    fun getButtonTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.monoData

    /**
     * Among the properties below, only JetBrainsMonoCaption reads this overline style.
     */
    @Composable
    @ReadOnlyComposable
    fun getOverlineTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.monoSmall

    @Composable
    @ReadOnlyComposable
    fun getTitleTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.h3

    /**
     * This is private and is reached only through titleSmall, TitleSmall, bodyStrong and
     * bodyEmphasis, giving body with Medium weight.
     */
    @Composable
    @ReadOnlyComposable
    private fun strong(): TextStyle = ThemeTypography.LocalTypography.current.body.copy(fontWeight = FontWeight.Medium)

    @Composable
    @ReadOnlyComposable
    fun getValueTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.monoData

    /**
     * Amount reads monoLarge, the only style here built on that field.
     */
    @Composable
    @ReadOnlyComposable
    fun getAmountTextStyle(): TextStyle = ThemeTypography.LocalTypography.current.monoLarge

    // The names the screens read as properties, each one of the styles above.
    val headline: TextStyle @Composable get() = getHeadlineTextStyle()
    val heading: TextStyle @Composable get() = getHeadlineTextStyle()
    /**
     * A capitalised property's default getter, getHeading, would share its JVM name with heading's
     * getter, so it is renamed; Title, TitleMedium, TitleSmall, Body and BodySmall follow the same
     * rule.
     */
    @get:JvmName("Heading") val Heading: TextStyle @Composable get() = getHeadlineTextStyle()
    /**
     * The default getter getHeadlineTextStyle would clash with the function of that name above,
     * hence the rename. The same holds for subtitleTextStyle, bodyTextStyle, captionTextStyle,
     * labelTextStyle, buttonTextStyle and amountTextStyle, while numericTextStyle and
     * inputTextStyle need none because no function shares their getter name.
     */
    @get:JvmName("headlineTextStyle") val headlineTextStyle: TextStyle @Composable get() = getHeadlineTextStyle()
    @get:JvmName("HeadlineTextStyle") val HeadlineTextStyle: TextStyle @Composable get() = getHeadlineTextStyle()
    val dialogTitle: TextStyle @Composable get() = getHeadlineTextStyle()
    val title: TextStyle @Composable get() = getTitleTextStyle()
    @get:JvmName("Title") val Title: TextStyle @Composable get() = getTitleTextStyle()
    val titleStyle: TextStyle @Composable get() = getTitleTextStyle()
    val titleMedium: TextStyle @Composable get() = getTitleTextStyle()
    @get:JvmName("TitleMedium") val TitleMedium: TextStyle @Composable get() = getTitleTextStyle()
    val sectionTitle: TextStyle @Composable get() = getTitleTextStyle()
    val subtitle: TextStyle @Composable get() = getSubtitleTextStyle()
    @get:JvmName("subtitleTextStyle") val subtitleTextStyle: TextStyle @Composable get() = getSubtitleTextStyle()
    /**
     * The Material-style names do not follow Material sizes here: titleSmall is body with Medium
     * weight, and bodyLarge and bodyMedium below both give plain body.
     */
    val titleSmall: TextStyle @Composable get() = strong()
    @get:JvmName("TitleSmall") val TitleSmall: TextStyle @Composable get() = strong()
    val bodyStrong: TextStyle @Composable get() = strong()
    val bodyEmphasis: TextStyle @Composable get() = strong()
    val body: TextStyle @Composable get() = getBodyTextStyle()
    @get:JvmName("Body") val Body: TextStyle @Composable get() = getBodyTextStyle()
    val bodyMedium: TextStyle @Composable get() = getBodyTextStyle()
    val bodyLarge: TextStyle @Composable get() = getBodyTextStyle()
    val bodyStyle: TextStyle @Composable get() = getBodyTextStyle()
    @get:JvmName("bodyTextStyle") val bodyTextStyle: TextStyle @Composable get() = getBodyTextStyle()
    val input: TextStyle @Composable get() = getBodyTextStyle()
    val inputTextStyle: TextStyle @Composable get() = getBodyTextStyle()
    val caption: TextStyle @Composable get() = getCaptionTextStyle()
    val captionStyle: TextStyle @Composable get() = getCaptionTextStyle()
    @get:JvmName("captionTextStyle") val captionTextStyle: TextStyle @Composable get() = getCaptionTextStyle()
    val bodySmall: TextStyle @Composable get() = getCaptionTextStyle()
    @get:JvmName("BodySmall") val BodySmall: TextStyle @Composable get() = getCaptionTextStyle()
    val small: TextStyle @Composable get() = getCaptionTextStyle()
    val hint: TextStyle @Composable get() = getCaptionTextStyle()
    val helperText: TextStyle @Composable get() = getCaptionTextStyle()
    val label: TextStyle @Composable get() = getLabelTextStyle()
    val labelStyle: TextStyle @Composable get() = getLabelTextStyle()
    @get:JvmName("labelTextStyle") val labelTextStyle: TextStyle @Composable get() = getLabelTextStyle()
    val button: TextStyle @Composable get() = getButtonTextStyle()
    val buttonText: TextStyle @Composable get() = getButtonTextStyle()
    @get:JvmName("buttonTextStyle") val buttonTextStyle: TextStyle @Composable get() = getButtonTextStyle()
    val mono: TextStyle @Composable get() = getValueTextStyle()
    val numeric: TextStyle @Composable get() = getValueTextStyle()
    val numericTextStyle: TextStyle @Composable get() = getValueTextStyle()
    val value: TextStyle @Composable get() = getValueTextStyle()
    val price: TextStyle @Composable get() = getValueTextStyle()
    val JetBrainsMonoCaption: TextStyle @Composable get() = getOverlineTextStyle()
    val amount: TextStyle @Composable get() = getAmountTextStyle()
    @get:JvmName("amountTextStyle") val amountTextStyle: TextStyle @Composable get() = getAmountTextStyle()
}
