/*
 * Draws a horizontal row of icon buttons from a list of EnaroRowAction values, each wrapped in a
 * plain tooltip, and provides a factory that builds an on/off toggle action. RowActionList loops
 * over the actions; each one goes through ActionButton to ActionIcon for the button and through
 * ActionTooltip to ActionText for the hover label. Both paths read the same contentDescription.
 * Every visual choice comes from the action itself: icon, tint and enabled state. The toggle
 * factory calls its callback with the negation of the state it was built with, so callers rebuild
 * it after each change.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.brarolia.pos.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ToggleOff
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette

/** Shows each [EnaroRowAction] as an icon button with a plain tooltip. */
@Composable
fun RowActionList(actions: List<EnaroRowAction>, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each TooltipBox and its tooltip state are created inside the loop without a key, so the
        // state is tied to the item's position in the list.
        actions.forEach { action ->
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { ActionTooltip(action) },
                state = rememberTooltipState(),
            ) { ActionButton(action) }
        }
    }
}

/** Tooltip that shows the action's content description. */
@Composable
private fun TooltipScope.ActionTooltip(action: EnaroRowAction) {
    // The label is the same string used as the icon's content description, so one text serves both
    // accessibility and the hover tooltip.
    PlainTooltip { ActionText(action) }
}

@Composable
private fun ActionText(action: EnaroRowAction) {
    Text(action.contentDescription)
}

@Composable
private fun ActionButton(action: EnaroRowAction) {
    // A disabled IconButton ignores clicks; the dimmed look comes separately from the tint in
    // ActionIcon.
    IconButton(
        onClick = action.onClick,
        modifier = Modifier.size(40.dp),
        enabled = action.enabled,
    ) { ActionIcon(action) }
}

@Composable
private fun ActionIcon(action: EnaroRowAction) {
    // copy sets alpha to 0.4 whatever the original alpha was, so a fully opaque tint drops from
    // 1.0 to 0.4 when disabled.
    Icon(
        imageVector = action.icon,
        contentDescription = action.contentDescription,
        modifier = Modifier.size(20.dp),
        tint = if (action.enabled) action.tint else action.tint.copy(alpha = 0.4f),
    )
}

/**
 * Convenience factory: a toggle action that invokes [onToggle] with the
 * opposite of [active].
 */
fun createToggleAction(
    active: Boolean,
    onToggle: (newValue: Boolean) -> Unit,
    enabled: Boolean = true,
): EnaroRowAction =
    EnaroRowAction(
        icon = if (active) Icons.Filled.ToggleOn
               else Icons.Filled.ToggleOff,
        contentDescription = if (active) "Desactivar" else "Activar",
        onClick = { onToggle(!active) },
        tint = if (active) EnaroPalette.success else EnaroPalette.steel,
        enabled = enabled,
    )
