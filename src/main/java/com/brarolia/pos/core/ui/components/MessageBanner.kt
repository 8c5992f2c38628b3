package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette

/** Colour family of a [MessageBanner]. */
enum class Severity { Neutral, Info, Success, Warning, Danger }

/** Icon and message on a rounded band coloured by [severity]; null draws it neutral. */
@Composable
fun MessageBanner(
    message: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    severity: Severity? = null,
) {
    val (background, foreground) = when (severity) {
        Severity.Info -> EnaroPalette.InfoBg to EnaroPalette.InfoText
        Severity.Success -> EnaroPalette.SuccessBg to EnaroPalette.SuccessText
        Severity.Warning -> EnaroPalette.WarningBg to EnaroPalette.WarningText
        Severity.Danger -> EnaroPalette.DangerBg to EnaroPalette.DangerText
        Severity.Neutral, null -> EnaroPalette.Ice to EnaroPalette.Carbon
    }
    Row(
        modifier = modifier
            .background(background, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = foreground)
        Text(message, color = foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
