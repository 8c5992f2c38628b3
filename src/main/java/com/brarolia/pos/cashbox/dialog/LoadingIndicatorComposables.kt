/*
 * Keeps a compact spinner as a stored composable lambda that can be passed to any slot typed
 * @Composable () -> Unit.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette

object LoadingIndicatorComposables {

    /**
     * It is fixed at 16dp with a 2dp stroke and drawn in EnaroPalette.Carbon.
     */
    val indicatorLambda: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = EnaroPalette.Carbon,
            strokeWidth = 2.dp,
        )
    }
}
