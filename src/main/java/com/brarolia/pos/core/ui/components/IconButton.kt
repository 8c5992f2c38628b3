/*
 * Supplies a white 20 dp add icon as a composable lambda for button content. It has no content
 * description, so screen readers get no label from the icon itself.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette

object IconButton {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = EnaroPalette.White,
        )
    }
}
