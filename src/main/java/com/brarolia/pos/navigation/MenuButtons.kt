/*
 * Holds one reusable composable that draws the standard menu icon, with a Spanish description read
 * by accessibility services.
 */
package com.brarolia.pos.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MenuButtons {
    val content: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Abrir menú")
    }
}
