/*
 * Shows the plan-upgrade prompt as an alert dialog: ActionRow holds the upgrade and dismiss
 * buttons, and every visible text comes from PlanUpgradeComposables lambdas.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.ui.components.ActionRow

object ConfirmDialogComposables {

    /**
     * onDismiss serves both the dismiss button and onDismissRequest, so tapping outside or
     * pressing back does the same as choosing "Ahora no".
     */
    @Composable
    fun ConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                ActionRow(
                    primary = { modifier -> ConfirmButton(onConfirm, modifier) },
                    secondary = { modifier -> DismissButton(onDismiss, modifier) },
                )
            },
            title = PlanUpgradeComposables.upgradeTextLambda,
            text = PlanUpgradeComposables.dismissTextLambda,
        )
    }

    /**
     * Each private button applies the modifier that ActionRow hands to its slot, and takes only
     * its label from PlanUpgradeComposables.
     */
    @Composable
    private fun ConfirmButton(onConfirm: () -> Unit, modifier: Modifier) {
        TextButton(
            onClick = onConfirm,
            modifier = modifier,
            content = PlanUpgradeComposables.upgradeButtonLambda,
        )
    }

    @Composable
    private fun DismissButton(onDismiss: () -> Unit, modifier: Modifier) {
        TextButton(
            onClick = onDismiss,
            modifier = modifier,
            content = PlanUpgradeComposables.dismissButtonLambda,
        )
    }
}
