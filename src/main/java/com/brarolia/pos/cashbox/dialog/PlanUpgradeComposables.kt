/*
 * Stores the plan-upgrade dialog's texts as composable lambdas for ConfirmDialogComposables.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PlanUpgradeComposables {

    /**
     * The button labels take a RowScope receiver, as TextButton content requires; the other two
     * fill plain dialog slots.
     */
    val upgradeButtonLambda: @Composable RowScope.() -> Unit = { Text("Subir a Plan Solo") }
    val dismissButtonLambda: @Composable RowScope.() -> Unit = { Text("Ahora no") }
    val upgradeTextLambda: @Composable () -> Unit = { Text("Tus datos viven solo en este equipo") }
    val dismissTextLambda: @Composable () -> Unit = {
        Text("Plan Solo los respalda y los lleva a todos tus dispositivos.")
    }
}
