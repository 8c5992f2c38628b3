/*
 * Renders one user as a tappable Compose card, along with the date text helpers it uses. userCard
 * lays out an initial avatar, a column with name, email and role plus last session, a status chip
 * and an optional trailing slot. The card's border and background follow selected, while the
 * avatar's highlight and the chip follow the user's isActive flag. formatDate and formatDateTime
 * turn an Instant into day/month/year text in the device's current default time zone.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.UserDto
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Background tint used only for a selected card.
 */
private val accentColor = Color(0xFFF5F9FF)

@Composable
internal fun initialAvatar(
    name: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Larger avatars get a slightly rounder corner.
    val shape = RoundedCornerShape(if (size >= 48.dp) 10.dp else 8.dp)
    // Uses the first character after trimming, uppercased; a blank or empty name becomes "?", so "
    // ana" gives "A" and "   " gives "?".
    val initial: String = name.trim().take(1).uppercase().ifBlank { "?" }
    val bg = if (selected) PosPalette.Primary else PosPalette.Surface
    val fg = if (selected) PosPalette.White else PosPalette.Steel
    // Only the unselected avatar gets a 1dp border, since the selected one stands out through its
    // Primary fill.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(bg)
            .then(if (selected) Modifier else Modifier.border(1.dp, PosPalette.Border, shape)),
        contentAlignment = Alignment.Center,
    ) {
        // Font size is 40% of the avatar size, so the default 40.dp gives 16.sp.
        Text(text = initial, color = fg, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun userCard(
    dto: UserDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The shape is clipped before the background and click handling, so the fill and ripple stay
    // inside the rounded corners. Because padding comes after clickable, the padded area also
    // responds to taps. Selection raises the border to 1.5dp in Primary.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ThemeShapes.Shapes.medium)
            .border(if (selected) 1.5f.dp else 1.dp, if (selected) PosPalette.Primary else PosPalette.Border, ThemeShapes.Shapes.medium)
            .background(if (selected) accentColor else PosPalette.White)
            .clickable(onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        initialAvatar(name = dto.name, selected = dto.isActive)
        // weight(1f) gives the text column the leftover width, so the chip and trailing content
        // keep their size and long text ends in an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                dto.name,
                style = PosTypography.getHeadlineTextStyle().copy(color = PosPalette.Carbon, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                dto.email,
                style = PosTypography.getBodyTextStyle().copy(color = PosPalette.Steel),
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null lastLogin shows "Sin sesiones" instead of a date.
            val lastSession = dto.lastLogin?.let { "Últ. sesión ${formatDate(it)}" } ?: "Sin sesiones"
            Text(
                "${dto.role.name} · $lastSession",
                style = PosTypography.getBodyTextStyle().copy(color = PosPalette.Steel),
                modifier = Modifier.padding(top = 6.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        StatusChip(
            text = if (dto.isActive) "Activo" else "Inactivo",
            tone = if (dto.isActive) StatusTone.Success else StatusTone.Neutral,
        )
        // Nothing is drawn when no trailing content is passed.
        trailing?.invoke()
    }
}

/**
 * Day and month are padded to two digits and the year is not, so day 5 of month 3 starts "05/03/".
 * The same instant can show a different day on devices set to other time zones.
 */
internal fun formatDate(instant: Instant): String {
    val ldt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return "${ldt.dayOfMonth.toString().padStart(2, '0')}/" +
        "${ldt.monthNumber.toString().padStart(2, '0')}/" +
        "${ldt.year}"
}

/**
 * Adds 24-hour time after the date, so 9:07 becomes "09:07".
 */
internal fun formatDateTime(instant: Instant): String {
    val ldt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    val time = "${ldt.hour.toString().padStart(2, '0')}:${ldt.minute.toString().padStart(2, '0')}"
    return "${formatDate(instant)} · $time"
}
