/*
 * Supplies icon and text slots for payment-related buttons, each exposed as a lambda built once
 * with the object and backed by a private composable. Most are Close or back-arrow icons with
 * fixed size, tint and spoken description, and the currency slot is plain text.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosColors

internal object PaymentButtons {

    /**
     * Lambda for the close icon.
     */
    val closeButtonLambda: @Composable () -> Unit = { closeButtonContent() }

    /**
     * Lambda for currency symbol.
     */
    val currencySymbolLambda: @Composable () -> Unit = { currencySymbolContent() }

    /**
     * Lambda for delete payment icon (small).
     */
    val deletePaymentSmallLambda: @Composable () -> Unit = { deletePaymentSmallContent() }

    /**
     * Lambda for the back arrow icon.
     */
    val backButtonLambda: @Composable () -> Unit = { backButtonContent() }

    /**
     * Lambda for delete payment icon (large).
     */
    val deletePaymentLargeLambda: @Composable () -> Unit = { deletePaymentLargeContent() }

    @Composable
    private fun closeButtonContent() {
        Icon(
            Icons.Default.Close,
            contentDescription = "Cerrar",
            modifier = Modifier.size(18.dp),
            tint = PosColors.TextSecondary
        )
    }

    @Composable
    private fun currencySymbolContent() {
        Text(text = "$")
    }

    @Composable
    private fun deletePaymentSmallContent() {
        // The two delete icons share a glyph and description and differ only in size and tint: 14
        // dp with Error here, and 18 dp with Danger in the large variant.
        Icon(
            Icons.Default.Close,
            contentDescription = "Eliminar pago",
            modifier = Modifier.size(14.dp),
            tint = PosColors.Error
        )
    }

    @Composable
    private fun backButtonContent() {
        // Without a tint or size, this arrow follows the surrounding content color at Icon's
        // default 24 dp, unlike the Primary-tinted back arrow in the other objects.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }

    @Composable
    private fun deletePaymentLargeContent() {
        Icon(
            Icons.Default.Close,
            contentDescription = "Eliminar pago",
            modifier = Modifier.size(18.dp),
            tint = PosColors.Danger
        )
    }
}
