/*
 * Holds a reusable semibold Spanish message saying that this device is already linked.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object DeviceLinkedComposables {

    val linkedLambda: @Composable () -> Unit = {
        Text("Este equipo ya está vinculado", fontWeight = FontWeight.SemiBold)
    }
}
