/*
 * Chooses and draws the role pane: a create or edit editor, a read-only detail of one role, or a
 * placeholder hint. RoleListContent is the entry point. It picks exactly one branch from its flags
 * in a fixed priority and forwards the caller's callbacks to the editor or the detail view.
 * RoleDetail pairs a fixed header with action buttons above a scrolling permission list.
 * EmptySelectionHint fills the pane when no branch applies. These functions keep no state of their
 * own; they read parameters and report user actions through the lambdas.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.foundation.background
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest

/**
 * Shows the role editor (create or edit), the selected role's detail, or a hint when nothing is selected.
 */
@Composable
fun RoleListContent(
    isCreating: Boolean,
    editingRole: RoleDto?,
    selectedRole: RoleDto?,
    roles: List<RoleDto>,
    permissionKeys: Set<String>,
    searchQuery: String?,
    isTemplate: Boolean,
    onCreate: (CreateRoleRequest) -> Unit,
    onUpdate: (UpdateRoleRequest) -> Unit,
    onEdit: (RoleDto) -> Unit,
    onDelete: (RoleDto) -> Unit,
    onCloseEditor: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Branches are checked top to bottom, so isCreating wins even when editingRole or selectedRole
    // is also set. For example, isCreating=false, editingRole=null and selectedRole=r shows
    // RoleDetail for r.
    when {
        isCreating -> Column(modifier = modifier.fillMaxSize().background(EnaroPalette.Background)) {
            // Create mode gives no initial role and passes the full roles list as templates.
            // searchQuery goes to the editor as errorMessage, isTemplate as isSaving, and
            // permissionKeys as existingNames. The update callback is a remembered no-op, so the
            // same lambda instance is reused across recompositions.
            RoleEditorContent(
                initial = null,
                templates = roles,
                onDismiss = onCloseEditor,
                onCreate = onCreate,
                onUpdate = remember { { _: UpdateRoleRequest -> } },
                errorMessage = searchQuery,
                isSaving = isTemplate,
                existingNames = permissionKeys,
            )
        }
        editingRole != null -> Column(modifier = modifier.fillMaxSize().background(EnaroPalette.Background)) {
            // Edit mode seeds the editor with editingRole and gives it an empty template list.
            // Here the create callback is the remembered no-op, and only onUpdate reaches the
            // caller.
            RoleEditorContent(
                initial = editingRole,
                templates = emptyList(),
                onDismiss = onCloseEditor,
                onCreate = remember { { _: CreateRoleRequest -> } },
                onUpdate = onUpdate,
                errorMessage = searchQuery,
                isSaving = isTemplate,
                existingNames = permissionKeys,
            )
        }
        selectedRole != null -> RoleDetail(
            role = selectedRole,
            onEdit = onEdit,
            onDelete = onDelete,
            modifier = modifier
        )
        else -> EmptySelectionHint(modifier = modifier)
    }
}

@Composable
private fun RoleDetail(
    role: RoleDto,
    onEdit: (RoleDto) -> Unit,
    onDelete: (RoleDto) -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer column stacks a fixed header, a divider and a permission area, and only the
    // permission area scrolls.
    Column(
        modifier = modifier.fillMaxSize().background(EnaroPalette.Background),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                RoleIcon(role, size = 48.dp)
                // weight(1f) gives the text column the row width left after the 48dp icon, so a
                // long name wraps instead of overflowing.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = role.name,
                        style = EnaroTypography.headlineTextStyle.copy(
                            color = EnaroPalette.TextPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RoleTypeBadge(role)
                        PermissionCountText(role)
                    }
                    // The spacer sits inside the check, so a blank description leaves no extra 8dp
                    // gap under the badge row.
                    if (role.description.isNotBlank()) {
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(
                            text = role.description,
                            style = EnaroTypography.captionTextStyle.copy(color = EnaroPalette.TextSecondary)
                        )
                    }
                }
            }
            // Locked roles get no actions; system roles can be edited but not deleted.
            if (!role.isLocked) {
                Spacer(modifier = Modifier.size(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PosButton(
                        text = "Editar",
                        onClick = { onEdit(role) },
                        style = ButtonStyle.Secondary
                    )
                    if (!role.isSystem) {
                        PosButton(
                            text = "Eliminar",
                            onClick = { onDelete(role) },
                            style = ButtonStyle.Danger
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = EnaroPalette.Subtle)
        // weight(1f) gives this column all the height left below the header and divider, which
        // bounds the verticalScroll viewport. The padding is applied after the scroll, so it
        // scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 22.dp)
        ) {
            PermissionsSection(role)
        }
    }
}

@Composable
private fun EmptySelectionHint(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().background(EnaroPalette.Background).padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so accessibility services skip the icon and read only the
        // two texts below it.
        Icon(
            imageVector = Icons.Default.SupervisorAccount,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = EnaroPalette.Subtle
        )
        Text(
            text = "Selecciona un rol",
            modifier = Modifier.padding(top = 8.dp),
            style = EnaroTypography.bodyTextStyle.copy(
                color = EnaroPalette.TextPrimary,
                fontWeight = FontWeight.Medium
            )
        )
        // widthIn caps the caption at 240dp, so on wide panes it wraps into a narrow centered
        // block.
        Text(
            text = "Elige un rol de la lista para ver su detalle.",
            modifier = Modifier.padding(top = 4.dp).widthIn(max = 240.dp),
            textAlign = TextAlign.Center,
            style = EnaroTypography.captionTextStyle.copy(color = EnaroPalette.TextSecondary)
        )
    }
}
