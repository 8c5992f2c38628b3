/*
 * Provides 18dp decorative icon lambdas for menu, check, close, back and search, each created once
 * in the object so callers reuse the same instance.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object IconContent {
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and any spoken label must come from the surrounding element.
     */
    val iconButtonContent: @Composable () -> Unit = { Icon(Icons.Default.Menu, null, Modifier.size(18.dp)) }
    val checkIconContent: @Composable () -> Unit = { Icon(Icons.Default.Check, null, Modifier.size(18.dp)) }
    val closeIconContent: @Composable () -> Unit = { Icon(Icons.Default.Close, null, Modifier.size(18.dp)) }
    /**
     * This ArrowBack is the non-mirrored variant, so it points the same way in right-to-left
     * layouts.
     */
    val backIconContent: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, null, Modifier.size(18.dp)) }
    val searchIconContent: @Composable () -> Unit = { Icon(Icons.Default.Search, null, Modifier.size(18.dp)) }
}
