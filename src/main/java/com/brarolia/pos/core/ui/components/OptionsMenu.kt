/*
 * Renders a three-dot overflow button that opens a Material3 dropdown of caller-supplied entries.
 * OptionsMenu keeps one remembered expanded flag. The button sets it to true, and a dismiss or a
 * pick sets it to false through setExpanded. Picking an entry closes the menu before running that
 * entry's action.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography

/** One entry of [OptionsMenu]: label, action, optional leading icon, and whether it can be picked. */
data class OverflowMenuItem(
    val label: String,
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val enabled: Boolean = true,
)

@Composable
fun OptionsMenu(
    items: List<OverflowMenuItem>,
    modifier: Modifier = Modifier,
    title: String = "Más opciones"
) {
    /**
     * With an empty list nothing is drawn, not even the button, and no expanded state is
     * remembered for this call.
     */
    if (items.isEmpty()) return

    // 1) Estado interno para controlar expand/collapse
    val expanded = remember { mutableStateOf(false) }

    // 2) Botón de 48×48 dp con tres puntos
    IconButton(
        onClick = { expand(expanded) },
        modifier = modifier.size(48.dp)
    ) {
        // The title becomes the icon's content description, so it is the text accessibility
        // services announce for the button.
        drawTitle(title)
    }

    // 3) DropdownMenu (Material3) con lista de items
    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { collapse(expanded) }
    ) {
        drawItems(items, expanded)
    }
}

private fun expand(expanded: MutableState<Boolean>) {
    setExpanded(expanded, true)
}

private fun collapse(expanded: MutableState<Boolean>) {
    setExpanded(expanded, false)
}

private fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

@Composable
private fun drawTitle(title: String) {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = title,
        tint = EnaroPalette.steel
    )
}

@Composable
private fun drawIcon(icon: ImageVector) {
    // The content description is null, so accessibility services read only the entry's label for
    // the row.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = EnaroPalette.steel
    )
}

@Composable
private fun drawLabel(item: OverflowMenuItem) {
    Text(
        text = item.label,
        style = EnaroTypography.getCaptionTextStyle()
    )
}

private fun onItemClick(item: OverflowMenuItem, expanded: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so the menu is already set to close even if the
    // action throws or recomposes the caller.
    collapse(expanded)
    item.onClick()
}

@Composable
private fun drawItems(items: List<OverflowMenuItem>, expanded: MutableState<Boolean>) {
    items.forEach { item ->
        val enabled = item.enabled
        // Copying the icon into a local val lets the lambda below use it as non-null after the
        // null check. A null icon yields a null leadingIcon, so no icon slot is drawn.
        val icon = item.icon
        DropdownMenuItem(
            text = { drawLabel(item) },
            onClick = { onItemClick(item, expanded) },
            leadingIcon = icon?.let { { drawIcon(icon) } },
            enabled = enabled
        )
    }
}
