/*
 * Icon slots without accessibility descriptions: a search icon tinted with the palette's steel
 * color at default size, and a smaller print icon.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

internal object IconLabelContent {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = AppPalette.steel,
        )
    }

    val secondaryContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Print,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
}
