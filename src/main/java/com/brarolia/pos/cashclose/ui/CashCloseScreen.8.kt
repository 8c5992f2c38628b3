package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.ThemeShapes as appShapes

// Notice card: an icon badge followed by a title and a note saying that
// the Solo plan can send this cut by email.
@Composable
private fun CutEmailNotice() {
    // Clip comes before background so the fill follows the card shape. Padding comes after so the
    // inset area is tinted too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(appShapes.card)
            .background(AppPalette.infoBg)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 20dp icon is centered in this 36dp badge, leaving 8dp on each side.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(appShapes.badge)
                .background(AppPalette.infoIconBg),
            contentAlignment = Alignment.Center
        ) {
            // No content description: the icon is decorative and the title beside it carries the
            // meaning for screen readers.
            Icon(
                Icons.Outlined.Email,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppPalette.infoIcon
            )
        }
        // weight(1f) gives the text whatever width is left after the 36dp badge and 12dp gap, so
        // long lines wrap inside the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Recibe este corte en tu correo",
                color = AppPalette.carbon, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Disponible con el Plan Solo. Sin configurar nada.",
                color = AppPalette.steel, fontSize = 12.5.sp
            )
        }
    }
}
