/*
 * Provides two themed containers for table screens. TableHeaderBlock shows a label over a value on
 * a rounded card, with an optional success-or-danger badge. TableCellFrame wraps caller content in
 * a bordered panel with an optional title.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.theme.ThemeShapes as themeShapes

@Composable
fun TableHeaderBlock(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    badge: String? = null,
    isSuccess: Boolean = true
) {
    // Clip comes before background so the fill takes the card's rounded shape, and padding comes
    // last so it insets the text inside that fill.
    Column(
        modifier = modifier
            .clip(themeShapes.card)
            .background(EnaroPalette.surfaceAlt)
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // The label uses the primary text color above a secondary-colored value, the reverse of
        // TableCellFrame's secondary-colored title.
        Text(label, color = EnaroPalette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(4.dp))
        Text(value, style = EnaroTypography.bodyStyle, color = EnaroPalette.textSecondary)
        
        // A null badge drops both the text and its spacer, so no extra gap is left under the
        // value.
        if (badge != null) {
            Spacer(modifier = Modifier.height(4.dp))
            // Badge colored by success state
            Text(
                badge, 
                fontSize = 13.sp,
                color = if (isSuccess) EnaroPalette.success else EnaroPalette.danger
            )
        }
    }
}

@Composable
fun TableCellFrame(
    modifier: Modifier = Modifier,
    text: String? = null,
    content: @Composable () -> Unit
) {
    // The border is given the panel shape as well as the clip, so its stroke follows the same
    // rounded outline.
    Column(
        modifier = modifier
            .clip(themeShapes.panel)
            .border(1.dp, EnaroPalette.border, themeShapes.panel)
            .background(EnaroPalette.surface)
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // With no text, the title and its 12 dp gap are both skipped, so content starts right at
        // the top padding.
        if (text != null) {
            Text(
                text = text,
                style = EnaroTypography.labelStyle,
                color = EnaroPalette.textSecondary
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        // Content is composed whether or not a title is given, and sits inside the Column so its
        // children stack vertically.
        content()
    }
}
