/*
 * Wraps a screen so it shows either its content or a lock banner. The permissions argument
 * defaults to currentPermissions(), which is called only when the caller does not pass a list.
 */
package com.brarolia.pos.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.shared.api.rbac.Permission

/** Per-screen gate. Shows a banner when the plan doesn't include the screen ([allowed] false) or when [permissions] lack [permission]; otherwise shows [content]. */
@Composable
fun ShowGated(
    permission: Permission?,
    allowed: Boolean = true,
    permissions: List<String> = currentPermissions(),
    content: @Composable () -> Unit
) {
    // The plan check comes first, so with allowed false the plan banner shows even when the
    // permission check would also fail. A null permission skips the permission check.
    when {
        !allowed -> StatusBanner(
            Icons.Default.Lock,
            "Esta sección es de Plan Solo",
            "Tu plan actual no la incluye. Puedes activarla desde Configuración > Plan y licencia."
        )
        permission != null && !hasPermission(permissions, permission) -> StatusBanner(
            Icons.Default.Lock,
            "No disponible en este equipo",
            "Tu usuario no tiene acceso a esta pantalla, o este equipo está en modo consulta. " +
                "Consulta con quien administra el negocio."
        )
        else -> content()
    }
}
