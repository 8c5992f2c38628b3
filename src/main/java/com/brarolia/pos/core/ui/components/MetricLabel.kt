/*
 * Draws a full-width information banner: a rounded, tinted and outlined row holding an optional
 * icon and a text label, both in the palette's info text color. The caller's modifier is applied
 * first, then the banner's own width, clipping, fill, border and padding.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * Color of the 1 dp outline around the banner; it is fixed here rather than taken from the
 * palette.
 */
private val outlineColor = Color(0xFFD8E6FF)

@Composable
fun MetricLabel(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = Icons.Filled.Info
) {
    // Clipping comes before the background so the fill follows the 10 dp corners. The border
    // reuses the same shape so the outline matches the fill. Padding comes last so the content
    // sits inside the border, and top alignment keeps the icon level with the first line when the
    // label wraps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(PosPalette.infoBg)
            .border(1.dp, outlineColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // When icon is null the icon is left out entirely, and because spacedBy only spaces
        // existing children, no 8 dp gap remains before the label.
        if (icon != null) {
            // A null content description marks the icon as decorative; the label carries the
            // meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = PosPalette.infoText
            )
        }
        Text(
            text = label,
            color = PosPalette.infoText,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp
        )
    }
}
