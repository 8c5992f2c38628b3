/*
 * Ready-made composable slot lambdas for the action buttons of the printer settings area: Spanish
 * text labels and icons tinted with the app palette's carbon color. They are stored as object
 * fields, so the same instance is passed to every button that uses it. The two RowScope-receiver
 * lambdas fit button slots that lay their children out in a row.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

internal object ActionButtonsContent {
    val voidSaleContent: @Composable () -> Unit = { Text("Anular venta") }

    val backContent: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = AppPalette.carbon)
    }

    val configurePrinterContent: @Composable () -> Unit = {
        Icon(Icons.Filled.Print, contentDescription = "Configurar impresora", tint = AppPalette.carbon)
    }

    /**
     * maxLines = 1 keeps the small label on one line, even in a narrow button.
     */
    val reprintContent: @Composable (RowScope.() -> Unit) = {
        Text(
            "Reimprimir",
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Unlike the reprint label, this one is drawn in the theme's error color.
     */
    val voidContent: @Composable (RowScope.() -> Unit) = {
        Text(
            "Anular",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
            maxLines = 1,
        )
    }
}
