/*
 * Stores composable lambdas as values: one fills an add-role button, and three render a role's
 * name, type chip and permission summary. The role lambdas read only a RoleDto's name, isSystem
 * flag or permissions list.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.RoleDto

internal object RoleComposables {

    /**
     * Runs in a RowScope, so the icon, an 8 dp gap and the label sit side by side in the button's
     * row.
     */
    val addRoleLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Nuevo rol")
    }

    val roleNameLambda: @Composable (RoleDto) -> Unit = { role ->
        Text(
            text = role.name,
            style = PosTypography.body.copy(color = PosColors.Carbon)
        )
    }

    /**
     * System roles get a neutral "Sistema" chip; every other role gets an info-toned
     * "Personalizado" chip.
     */
    val roleTypeLambda: @Composable (RoleDto) -> Unit = { role ->
        StatusChip(
            if (role.isSystem) "Sistema" else "Personalizado",
            if (role.isSystem) StatusTone.Neutral else StatusTone.Info
        )
    }

    /**
     * Without "*", it shows the list size, so a role with three permissions reads "3 permisos".
     */
    val permissionsLambda: @Composable (RoleDto) -> Unit = { role ->
        Text(
            // A "*" permission grants everything
            text = if (role.permissions.contains("*")) "Acceso total" else "${role.permissions.size} permisos",
            style = PosTypography.caption.copy(color = PosColors.Slate)
        )
    }
}
