/*
 * Holds the renderers for the user list and for the content of its new-user button. Each row
 * renderer is a composable lambda that takes one UserDto and draws one cell. The header lambda
 * instead has a RowScope receiver, so it must be placed inside a Row-based slot. Styles are copies
 * of theme text styles with only the color overridden, so other style changes in the theme reach
 * every cell.
 */
package com.brarolia.pos.audit.ui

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
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.UserDto

object UserComposables {

    // Content of the "new user" button: add icon, gap, label.
    val newUserHeaderLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Nuevo usuario")
    }

    /**
     * Uses the same caption style and Ink color as the audit table's user-name cell.
     */
    val userNameLambda: @Composable (UserDto) -> Unit = { user ->
        Text(
            text = user.name,
            style = PosTypography.caption.copy(color = PosPalette.Ink),
        )
    }

    val userEmailLambda: @Composable (UserDto) -> Unit = { user ->
        Text(
            text = user.email,
            style = PosTypography.label.copy(color = PosPalette.Steel),
        )
    }

    /**
     * Displays the role's name property directly, with no mapping to a friendlier label.
     */
    val userRoleLambda: @Composable (UserDto) -> Unit = { user ->
        Text(
            text = user.role.name,
            style = PosTypography.label.copy(color = PosPalette.Ink),
        )
    }

    /**
     * isActive picks the label and the tone together: true gives "Activo" with Success, and false
     * gives "Inactivo" with Neutral.
     */
    val userStatusLambda: @Composable (UserDto) -> Unit = { user ->
        StatusChip(
            text = if (user.isActive) "Activo" else "Inactivo",
            tone = if (user.isActive) StatusTone.Success else StatusTone.Neutral,
        )
    }

    /**
     * A null lastLogin shows an em dash, so formatDate is only ever called with a non-null value.
     */
    val lastLoginLambda: @Composable (UserDto) -> Unit = { user ->
        Text(
            text = user.lastLogin?.let { formatDate(it) } ?: "—",
            style = PosTypography.button.copy(color = PosPalette.Steel),
        )
    }
}
