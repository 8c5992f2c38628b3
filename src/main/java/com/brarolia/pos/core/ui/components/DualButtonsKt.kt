package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass

/**
 * Dual action (Primary + Secondary) that adapts layout by the device WindowSizeClass:
 * - Compact widths => vertical layout, buttons fill the width
 * - Medium/Expanded widths => horizontal layout, right aligned
 *
 * The secondary button is shown only when both its title and its click handler are given.
 * You can override the secondary state (enabled/style) and use an optional leading icon on the primary.
 */
@Composable
fun DualButton(
    primaryText: String,
    onPrimary: () -> Unit,
    modifier: Modifier = Modifier,

    // Secondary
    secondaryText: String? = null,
    onSecondary: (() -> Unit)? = null,

    // States
    primaryEnabled: Boolean = true,
    secondaryEnabled: Boolean = true,

    // Styles
    primaryStyle: ButtonStyle = ButtonStyle.Primary,
    secondaryStyle: ButtonStyle = ButtonStyle.Secondary,

    // Icon
    leadingIcon: (@Composable () -> Unit)? = null,

    // Layout switch
    compact: Boolean = LocalWindowSizeClass.current.isCompact
) {
    // A title without a handler, or a handler without a title, hides the secondary button with no
    // error.
    val hasSecondary = secondaryText != null && onSecondary != null

    if (compact) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {

            // In the stacked layout the primary is on top. Only the primary gets the leading icon.
            PosButton(
                text = primaryText,
                onClick = onPrimary,
                modifier = Modifier.fillMaxWidth(),
                style = primaryStyle,
                enabled = primaryEnabled,
                leadingIcon = leadingIcon
            )

            // hasSecondary already proved both values non-null, and parameters cannot change, so
            // the !! below cannot throw.
            if (hasSecondary) {
                PosButton(
                    text = secondaryText!!,
                    onClick = onSecondary!!,
                    modifier = Modifier.fillMaxWidth(),
                    style = secondaryStyle,
                    enabled = secondaryEnabled
                )
            }
        }
    } else {
        // The row fills the width so that Alignment.End has room to push the buttons right; the
        // buttons keep their own width.
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)
        ) {

            // Secondary comes first so the primary sits rightmost once the row is packed to the
            // end.
            if (hasSecondary) {
                PosButton(
                    text = secondaryText!!,
                    onClick = onSecondary!!,
                    style = secondaryStyle,
                    enabled = secondaryEnabled
                )
            }

            PosButton(
                text = primaryText,
                onClick = onPrimary,
                style = primaryStyle,
                enabled = primaryEnabled,
                leadingIcon = leadingIcon
            )
        }
    }
}

/**- Compact (mobile): primary + optional secondary are stacked vertically and fill the width.
- Medium/Expanded (tablet/desktop): the same actions are laid out in a row and right-aligned, secondary first.*/
@Composable
fun ActionRow(
    primary: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    secondary: (@Composable (Modifier) -> Unit)? = null,
    isCompact: Boolean = LocalWindowSizeClass.current.isCompact
) {
    if (isCompact) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The slots must apply the given modifier, or they will not fill the width.
            primary(Modifier.fillMaxWidth())
            secondary?.invoke(Modifier.fillMaxWidth())

        }
    } else {
        // Width comes only from the caller's modifier, so Alignment.End moves the buttons only
        // when that modifier gives the row extra room.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            secondary?.invoke(Modifier)
            primary(Modifier)
        }
    }
}

/**
 * Bottom bar of actions under a divider. On compact windows [content] gets true so the buttons
 * can share the width; on wider ones it gets false and the buttons sit at the end.
 */
@Composable
fun ActionBar(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.(fillButtons: Boolean) -> Unit
) {
    val compact = LocalWindowSizeClass.current.isCompact
    Column(modifier.fillMaxWidth()) {
        HorizontalDivider(color = EnaroPalette.Border)
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)
        ) {
            content(compact)
        }
    }
}
