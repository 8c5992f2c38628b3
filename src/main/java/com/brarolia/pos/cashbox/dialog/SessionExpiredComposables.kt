/*
 * Stores the texts of the session-closed notice, which explains that the plan allows only one
 * active cash register at a time.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SessionExpiredComposables {

    /**
     * Its RowScope receiver fits the content slot of a TextButton.
     */
    val confirmButtonLambda: @Composable RowScope.() -> Unit = { Text("Entendido") }
    val titleLambda: @Composable () -> Unit = { Text("Tu sesión se cerró") }
    val messageLambda: @Composable () -> Unit = {
        Text(
            "Tu plan permite una sola caja a la vez y ya hay una caja activa en otro equipo, " +
                "así que esta sesión se cerró. Vuelve a iniciar sesión para continuar."
        )
    }
}
