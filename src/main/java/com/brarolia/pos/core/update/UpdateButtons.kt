/*
 * Holds three reusable button-content lambdas for an update prompt. Each renders one fixed Spanish
 * label in a RowScope, which is the receiver that Material button content slots expect.
 */
package com.brarolia.pos.core.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object UpdateButtons {
    val laterButton: @Composable RowScope.() -> Unit = {
        Text("Más tarde")
    }

    val downloadButton: @Composable RowScope.() -> Unit = {
        Text("Descargar e instalar")
    }

    val closeButton: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }
}
