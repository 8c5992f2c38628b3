package com.brarolia.pos.core.access2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.cart.ClaimController
import com.brarolia.pos.feature.claim.presentation.ClaimMode
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.rbac.Permission
import org.koin.compose.koinInject

/**
 * Computed once and used as the CONSULTA expansion of the wildcard.
 */
private val readOnlyKeys: List<String> =
    Permission.entries.filter { it.readOnly }.map { it.key }

/**
 * Función pura, sin Compose. Resuelve los permisos efectivos dado el modo.
 *
 * Reglas:
 * - PRIMARY: retorna [permissions] tal cual (incluyendo wildcard `*` si lo trae).
 * - CONSULTA: si [permissions] contiene `*`, expande a [readOnlyKeys]
 *   (solo los [Permission.readOnly] == true). En otro caso filtra la lista
 *   manteniendo solo las keys cuya [Permission.fromKey] != null y `readOnly == true`.
 *   Las keys legacy/desconocidas que no se reconocen como dominio se descartan.
 */
fun filterByMode(permissions: List<String>, mode: AccessMode): List<String> {
    return when (mode) {
        AccessMode.PRIMARY -> permissions
        AccessMode.CONSULTA -> {
            // The wildcard is expanded instead of passed through, because hasPermission treats "*"
            // as granting every key, including write keys.
            if (permissions.contains("*")) {
                readOnlyKeys
            } else {
                permissions.filter { key ->
                    val enum = Permission.fromKey(key)
                    enum != null && enum.readOnly
                }
            }
        }
    }
}

/**
 * CONSULTA cuando hay licencia con la feature CLOUD_SYNC Y el modo actual es [ClaimMode.AJENA].
 */
@Composable
fun resolveMode(
    licenseProvider: LicenseProvider = koinInject(),
    claimController: ClaimController = koinInject(),
): AccessMode {
    // El plan se lee para que el modo se recalcule cuando cambie.
    val plan = licenseProvider.observePlan().collectAsState().value
    val hasCloud = licenseProvider.hasFeature(Feature.CLOUD_SYNC)
    val mode by claimController.modeFlow.collectAsState()
    val isAjena = mode == ClaimMode.AJENA

    // Both conditions are required. Without CLOUD_SYNC, an AJENA claim still gets PRIMARY and the
    // unfiltered list.
    return if (hasCloud && isAjena) AccessMode.CONSULTA else AccessMode.PRIMARY
}
