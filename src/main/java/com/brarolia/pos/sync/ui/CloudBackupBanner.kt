/*
 * Two composables show a cloud-backup warning, each only when given a positive timestamp, with
 * text built by TimestampFormatter.format. CloudBackupBanner lays out a full-width row of icon,
 * two text lines and an optional details hint, while LastBackupLabel reduces this to one tinted
 * icon that carries the formatted text as its accessibility description. In both, a null callback
 * makes the result non-clickable, and in the banner it also removes the hint.
 */
package com.brarolia.pos.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

/**
 * Persistent banner with an icon, the formatted [timestampMillis] and a nudge to back up to
 * the cloud. Whole banner is clickable, and shows a "Ver detalle" hint, when [onDetailsClick]
 * is provided.
 *
 * Draws nothing if [timestampMillis] is not positive.
 */
@Composable
fun CloudBackupBanner(
    timestampMillis: Long,
    onDetailsClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Returning before anything is emitted means a timestamp of 0 or any negative value takes up
    // no layout space at all.
    if (timestampMillis <= 0L) return
    val base = modifier
        .fillMaxWidth()
        .background(AppPalette.WarningBg)
    // The click handler is attached after the background but before the padding, so the touch area
    // and ripple cover the whole padded banner, not just its contents.
    val withClick = if (onDetailsClick != null) {
        base.clickable(onClick = onDetailsClick)
    } else {
        base
    }
    Row(
        modifier = withClick.padding(
            horizontal = 16.dp,
            vertical = 10.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description makes screen readers skip this icon and read only the text lines in
        // the row.
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppPalette.WarningText,
        )
        // weight(1f) gives the text column all width left after the icon and the hint. This pushes
        // "Ver detalle" and the arrow to the right edge and lets long text wrap instead of
        // squeezing them.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = TimestampFormatter.format(timestampMillis),
                color = AppPalette.WarningText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
            )
            Text(
                text = "Subir a la nube respalda tu información ante cualquier accidente.",
                color = AppPalette.WarningText,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // This uses the same null check as the click modifier, so the hint appears only when
        // tapping actually does something.
        if (onDetailsClick != null) {
            Text(
                text = "Ver detalle",
                color = AppPalette.WarningText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = AppPalette.WarningText,
            )
        }
    }
}

/**
 * Compact version for lists / rows where a full banner would be too heavy: a single icon
 * whose content description is the formatted [timestampMillis]. Clickable when
 * [onDetailsClick] is provided.
 *
 * Draws nothing if [timestampMillis] is not positive.
 */
@Composable
fun LastBackupLabel(
    timestampMillis: Long,
    onDetailsClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    if (timestampMillis <= 0L) return
    // The click handler comes before padding and size, so the tappable square is 22dp plus 8dp on
    // each side, 38dp in all.
    val clickable = if (onDetailsClick != null) {
        modifier.clickable(onClick = onDetailsClick)
    } else {
        modifier
    }
    Icon(
        imageVector = Icons.Outlined.CloudOff,
        contentDescription = TimestampFormatter.format(timestampMillis),
        modifier = clickable
            .padding(8.dp)
            .size(22.dp)
            .semantics { contentDescription = TimestampFormatter.format(timestampMillis) },
        tint = AppPalette.Warning,
    )
}
