/*
 * Builds a dialog that is shown as a bottom sheet. Dialog holds the sheet state, opens a modal
 * bottom sheet and hands its slots to DialogContent, passing actions in as text and footer in as
 * buttons. DialogContent stacks three parts in one column: an optional header, the caller's
 * content and an optional footer. The header's close button calls the same onDismiss as the sheet
 * itself.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles.getBodyTextStyle
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment

/**
 * Shown as a modal bottom sheet, not a centred dialog. Swiping or tapping outside and the header
 * close button all call the same onDismiss. [heightFraction] sets the share of the window height it
 * takes; without it the sheet wraps its content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Dialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    actions: (@Composable () -> Unit)? = null,
    widthFraction: Float = .92f,
    heightFraction: Float? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full expansion, with no
    // half-height resting point.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = EnaroPalette.white
    ) {
        // heightFraction is applied only when it is set. For example, 0.5f becomes
        // fillMaxHeight(0.5f), which is half the height the sheet allows. When it is null, the
        // caller's modifier passes through unchanged.
        DialogContent(
            modifier = heightFraction?.let { modifier.fillMaxHeight(it) } ?: modifier,
            widthFraction = widthFraction,
            title = title,
            text = actions,
            content = content,
            buttons = footer,
            onDismissRequest = onDismiss
        )
    }
}

@Composable
private fun DialogContent(
    modifier: Modifier,
    widthFraction: Float,
    title: String?,
    text: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
    buttons: (@Composable () -> Unit)?,
    onDismissRequest: () -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so the caller's modifiers come first.
    // With the default .92f the column takes 92% of the sheet's width.
    Column(
        modifier =
            modifier
                .fillMaxWidth(widthFraction)
    ) {
        // Header row is shown only when there is a title or extra header content
        if (title != null || text != null) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, bottom = 8.dp, end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (title != null) {
                    Text(
                        text = title,
                        color = EnaroPalette.carbon,
                        style = getBodyTextStyle(),
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // This empty weighted Box fills the title's space, so the actions and the
                    // close button still sit at the end of the row.
                    Box(modifier = Modifier.weight(1f))
                }

                if (text != null) {
                    text()
                }

                // The close button exists only inside the header. If both title and actions are
                // null, the sheet can be dismissed only by swiping or tapping outside.
                IconButton(onClick = onDismissRequest) {
                    // With a null contentDescription, screen readers get no label for this button.
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
        }

        // The content runs in the Column's ColumnScope, so it can use weight and align from that
        // scope.
        content()

        if (buttons != null) {
            // The divider appears only when there is a footer, and it separates the footer from
            // the content above.
            HorizontalDivider(color = EnaroPalette.border)

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                buttons()
            }
        }
    }
}
