/*
 * Exposes seven composable lambdas for icon slots. Five draw a material icon at 18dp with no
 * content description: check shows move-to-inbox, clear shows add, cancel shows tune, lock shows
 * assignment-return and close shows delete. Warning and menu both show the ProBadge component.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ProBadge

/** 18dp icon contents and badge contents. */
internal object IconContents {

    val checkIconContent: @Composable () -> Unit = { renderCheckIcon() }
    val clearIconContent: @Composable () -> Unit = { renderClearIcon() }
    val cancelIconContent: @Composable () -> Unit = { renderCancelIcon() }
    val lockIconContent: @Composable () -> Unit = { renderLockIcon() }
    val warningIconContent: @Composable () -> Unit = { renderWarningIcon() }
    val closeIconContent: @Composable () -> Unit = { renderCloseIcon() }
    val menuIconContent: @Composable () -> Unit = { renderMenuIcon() }

    @Composable private fun renderCheckIcon() {
        // A null content description makes the icon decorative to accessibility, so any meaning
        // must come from the surrounding content.
        Icon(Icons.Default.MoveToInbox, null, modifier = Modifier.size(18.dp))
    }

    @Composable private fun renderClearIcon() {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp))
    }

    @Composable private fun renderCancelIcon() {
        Icon(Icons.Default.Tune, null, modifier = Modifier.size(18.dp))
    }

    @Composable private fun renderLockIcon() {
        // The auto-mirrored variant flips horizontally in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.AssignmentReturn, null, modifier = Modifier.size(18.dp))
    }

    @Composable private fun renderWarningIcon() {
        // ProBadge is called with its defaults and no 18dp size modifier, unlike the icon
        // renderers.
        ProBadge()
    }

    @Composable private fun renderCloseIcon() {
        Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp))
    }

    @Composable private fun renderMenuIcon() {
        // Shows the same badge as the warning slot.
        ProBadge()
    }
}
