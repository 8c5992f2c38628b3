package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.sync2.BackupStatus
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.TextStyles as TypographyKt

// Day status card and the count line: the backup state of the day and the number of unpaid sales.

private data class SealCardStyle(
    val icon: ImageVector,
    val background: Color,
    val foreground: Color,
    val title: String,
    val body: String,
)

/**
 * Estado de respaldo del día, mostrado con icono y texto.
 */
@Composable
private fun DayStatusCard(dayLabel: String, status: BackupStatus?) {
    /**
     * Kotlin requires this `when` to cover every BackupStatus value, so adding a new status forces
     * a new branch here. A null status falls back to the same "in progress" style as OPEN.
     */
    val style =
        when (status) {
            // Sin estado o en curso.
            null, BackupStatus.OPEN ->
                SealCardStyle(
                    icon = Icons.Outlined.AccessTime,
                    background = EnaroPalette.Ice,
                    foreground = EnaroPalette.Steel,
                    title = "Día $dayLabel · en curso",
                    body = "",
                )

            BackupStatus.BACKED_UP ->
                SealCardStyle(
                    icon = Icons.Outlined.Check,
                    background = EnaroPalette.SuccessBg,
                    foreground = EnaroPalette.SuccessText,
                    title = "Día $dayLabel · respaldado y verificado",
                    body = "",
                )

            BackupStatus.PENDING ->
                SealCardStyle(
                    icon = Icons.Outlined.Cached,
                    background = EnaroPalette.WarningBg,
                    foreground = EnaroPalette.WarningText,
                    title = "Día $dayLabel · falta respaldar parte del día",
                    body = "",
                )
        }
    /**
     * Modifier order matters here. Clip comes before the background so the fill follows the
     * rounded shape. The border uses the same shape so its outline matches the fill. Padding comes
     * last so the content sits inside the border.
     */
    Row(
        modifier =
            Modifier
                .clip(ThemeShapes.medium)
                .background(style.background)
                .border(1.dp, EnaroPalette.Outline, ThemeShapes.medium)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, since the title beside it carries the meaning, so accessibility
        // services skip it.
        Icon(
            imageVector = style.icon,
            contentDescription = null,
            tint = style.foreground,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = style.title,
            color = style.foreground,
            fontWeight = FontWeight.Medium,
            style = TypographyKt.labelTextStyle,
        )
    }
}
/** Conteo de ventas sin cobrar. */
@Composable
private fun CountLine(count: Int) {
    // Only exactly 1 takes the singular. Zero and every other count use the plural form, e.g. 0
    // gives "Tienes 0 ventas sin cobrar" and 3 gives "Tienes 3 ventas sin cobrar".
    val text =
        if (count == 1) {
            "Tienes 1 venta sin cobrar"
        } else {
            "Tienes $count ventas sin cobrar"
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(ThemeShapes.medium)
                .background(EnaroPalette.SuccessSurface)
                .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no description. The text lines next to it state the
        // count.
        Icon(
            imageVector = Icons.Default.TrendingUp,
            contentDescription = null,
            tint = EnaroPalette.Success,
            modifier = Modifier.size(20.dp)
        )
        Column {
            Text(
                text = text,
                color = EnaroPalette.Success,
                fontWeight = FontWeight.SemiBold,
                style = TypographyKt.bodyTextStyle,
            )
            Text(
                text = "Se quedan guardadas; puedes cobrarlas después.",
                color = EnaroPalette.Success,
                style = TypographyKt.labelTextStyle,
            )
        }
    }
}
