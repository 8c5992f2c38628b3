/*
 * Wraps a list row in a swipe gesture that runs an edit or a toggle callback instead of dismissing
 * the row. ItemActions builds a SwipeToDismissBox whose confirm callback maps the swipe direction
 * to onEdit or onToggleActive, then rejects the change so the row returns to rest. While the row
 * is dragged, ActionContent reads the current direction and draws a colored ActionItem panel for
 * it behind the row. When enabled is false, the content sits in a plain Box and has no gesture.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ToggleOff
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes

@Composable
fun ItemActions(
    onEdit: () -> Unit,
    onToggleActive: () -> Unit,
    active: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Returning early skips the remembered swipe state, so switching enabled to false drops that
    // state and switching it back on starts a fresh one.
    if (!enabled) {
        Box(modifier = modifier) {
            content()
        }
        return
    }

    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { action ->
            when (action) {
                SwipeToDismissBoxValue.StartToEnd -> onEdit()
                SwipeToDismissBoxValue.EndToStart -> onToggleActive()
                // Settled means the row is at rest, so no callback runs.
                SwipeToDismissBoxValue.Settled -> {}
            }
            // Never accept the swipe, so the row snaps back after the action runs
            false
        }
    )

    // backgroundContent reads dismissState.dismissDirection, so the panel behind the row changes
    // as soon as the drag direction changes.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { ActionContent(dismissState.dismissDirection, active) },
        modifier = modifier
    ) {
        content()
    }
}

@Composable
private fun ActionContent(
    action: SwipeToDismissBoxValue,
    enabled: Boolean
) {
    // Each direction places its panel on the side the row uncovers. StartToEnd aligns to
    // CenterStart and EndToStart aligns to CenterEnd.
    when (action) {
        SwipeToDismissBoxValue.StartToEnd -> {
            ActionItem(EnaroPalette.Primary, EnaroPalette.DangerBg, {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = EnaroPalette.DangerBg
                )
            }, "Editar", Alignment.CenterStart)
        }
        SwipeToDismissBoxValue.EndToStart -> {
            ActionItem(EnaroPalette.StatusBg, EnaroPalette.Danger, {
                // Icon and tint both switch on the flag, which carries the caller's active
                // value.
                val icon = if (enabled) Icons.Filled.ToggleOff else Icons.Filled.ToggleOn
                // For example, active = true gives the ToggleOff icon tinted Danger, and active =
                // false gives ToggleOn tinted InactiveTint.
                val iconTint = if (enabled) EnaroPalette.Danger else EnaroPalette.InactiveTint
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = iconTint
                )
            }, "Estado", Alignment.CenterEnd)
        }
        // Settled draws an empty full-size Box, so nothing shows behind a resting row.
        SwipeToDismissBoxValue.Settled -> {
            Box(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun ActionItem(
    background: Color,
    textColor: Color,
    icon: @Composable () -> Unit,
    label: String,
    tint: Alignment
) {
    // The parameter named tint becomes contentAlignment and positions the icon and label row. The
    // clip gives the filled background the avatarSize shape.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(ThemeShapes.shapes.avatarSize)
            .background(background)
            .padding(horizontal = 22.dp),
        contentAlignment = tint
    ) {
        // Places the icon and the label side by side, 8dp apart and centered vertically.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            Text(
                text = label,
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.W500
            )
        }
    }
}
