/*
 * Maps a StatusTone to a background and text colour pair from EnaroPalette and draws the text as a
 * small rounded chip. ReadOnlyBadge is a Neutral chip with fixed text.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette

/** Colour family of a [StatusChip]. */
enum class StatusTone { Neutral, Info, Success, Warning, Error }

/** Short status text on a rounded background in the colours of [tone]. */
@Composable
fun StatusChip(text: String, tone: StatusTone, modifier: Modifier = Modifier) {
    // The when covers every StatusTone, so a new tone will not compile until it gets a colour pair
    // here.
    val (background, foreground) = when (tone) {
        StatusTone.Neutral -> EnaroPalette.Ice to EnaroPalette.Steel
        StatusTone.Info -> EnaroPalette.InfoBg to EnaroPalette.InfoText
        StatusTone.Success -> EnaroPalette.SuccessBg to EnaroPalette.SuccessText
        StatusTone.Warning -> EnaroPalette.WarningBg to EnaroPalette.WarningText
        StatusTone.Error -> EnaroPalette.DangerBg to EnaroPalette.DangerText
    }
    // Clip comes before background, so the fill takes the 8 dp rounded corners. Padding comes
    // last, so it sits inside the coloured area.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = foreground,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Marks a screen the current role may only read. */
@Composable
fun ReadOnlyBadge(modifier: Modifier = Modifier) {
    StatusChip("Solo lectura", StatusTone.Neutral, modifier)
}
