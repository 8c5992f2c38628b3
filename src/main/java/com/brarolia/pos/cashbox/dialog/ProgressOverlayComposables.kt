/*
 * Holds two stored spinner lambdas that draw the same 16dp, 2dp-stroke EnaroPalette.Carbon
 * indicator as LoadingIndicatorComposables.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette

object ProgressOverlayComposables {

    /**
     * Each property holds its own lambda, so one can be restyled without touching the other or
     * LoadingIndicatorComposables.
     */
    val firstLambda: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = EnaroPalette.Carbon,
            strokeWidth = 2.dp,
        )
    }
    val secondLambda: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = EnaroPalette.Carbon,
            strokeWidth = 2.dp,
        )
    }
}
