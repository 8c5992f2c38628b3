/*
 * Renders ModalDrawerScaffold once in an offscreen 200 by 200 ImageComposeScene and captures the
 * typography it provides through ThemeTypography.LocalTypography. It then checks that the body and
 * monoData families are built from six non-empty font files loaded from the class path, in a fixed
 * order.
 */
package com.brarolia.pos.core.theme

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.platform.LoadedFont
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ThemeTypographyTest {

    @Test
    fun scaffoldProvidesTypographyWithFontsFromTheClassPath() {
        var typography: EnaroTypeSet? = null
        val scene = ImageComposeScene(200, 200) {
            ModalDrawerScaffold { typography = ThemeTypography.LocalTypography.current }
        }
        // render runs the composition, so typography is only set once this call returns.
        scene.render()
        scene.close()
        val styles = assertNotNull(typography)
        val fonts = listOf(styles.body, styles.monoData).flatMap { (it.fontFamily as FontListFontFamily).fonts }
        assertEquals(
            listOf("inter_regular", "inter_medium", "inter_semibold", "inter_bold", "jetbrains_mono_regular", "jetbrains_mono_medium"),
            fonts.map { font ->
                font as LoadedFont
                assertTrue(font.data.isNotEmpty())
                // The font identity holds its resource path, and the part between /font/ and .ttf
                // is the file name compared above.
                font.identity.substringAfter("/font/").substringBefore(".ttf")
            },
        )
    }
}
