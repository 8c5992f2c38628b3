package com.brarolia.pos.core.update

import androidx.compose.b.d.aw
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed Spanish labels, kept as lambdas so each can be passed as content.
 */
object UpdateButtons {
    val laterButton: @Composable aw.() -> Unit = {
        Text("Más tarde")
    }

    val downloadButton: @Composable aw.() -> Unit = {
        Text("Descargar e instalar")
    }

    val closeButton: @Composable aw.() -> Unit = {
        Text("Cerrar")
    }
}
