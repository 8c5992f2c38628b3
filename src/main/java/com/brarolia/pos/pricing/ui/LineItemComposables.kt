/*
 * Supplies fixed composable lambdas: a message shown when there are no suppliers, plus edit and
 * remove icons. Each public value is a lambda that calls one private composable. It can therefore
 * be passed straight to a slot parameter of type @Composable () -> Unit.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

internal object LineItemComposables {
    val emptyStateContent: @Composable () -> Unit = { SupplierEmptyState() }

    val editLineContent: @Composable () -> Unit = { EditLineButton() }

    val removeLineContent: @Composable () -> Unit = { RemoveLineButton() }

    @Composable
    private fun SupplierEmptyState() {
        Text("Sin proveedores — crea uno en 'Proveedores'")
    }

    @Composable
    private fun EditLineButton() {
        // Arguments are positional in Icon's order: vector, content description, modifier, tint.
        Icon(
            Icons.Filled.Edit,
            "Editar partida",
            Modifier.size(18.dp),
            AppPalette.Primary
        )
    }

    @Composable
    private fun RemoveLineButton() {
        // Same 18 dp size as the edit icon so the pair lines up, with a muted Steel tint instead
        // of Primary.
        Icon(
            Icons.Filled.Delete,
            "Quitar partida",
            Modifier.size(18.dp),
            AppPalette.Steel
        )
    }
}
