/*
 * Decorative 18 dp icon slots for print and sweep-delete actions, without accessibility
 * descriptions.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Print
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object IconContent {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Print,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    val secondaryContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}
