/*
 * Builds the create-or-edit role dialog as Compose UI: the outer dialog only sets the window
 * sizing and dismissal rules, and the inner content holds all editor state. The content keeps the
 * name, the description and a list of selected permission keys, seeded once from the initial role.
 * The template picker, the read-only preset, the per-group tri-state boxes and the per-permission
 * rows all change that one list. Saving trims the text fields and passes a create or update
 * request to the caller's callbacks. The caller owns the network work and feeds back isSaving and
 * errorMessage, which lock the inputs and show the result.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brarolia.pos.core.ui.components.PosButton as AppButton
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.DualButton
import com.brarolia.pos.core.ui.components.PosTextField as SmartTextField
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest
import com.brarolia.pos.shared.api.rbac.Permission

/**
 * Editor de rol: dialogo (responsive) con el catalogo de permisos
 * agrupado por modulo. Modo crear y editar.
 */
@Composable
fun RoleEditorDialog(
    initial: RoleDto?,
    templates: List<RoleDto>,
    onDismiss: () -> Unit,
    onCreate: (CreateRoleRequest) -> Unit,
    onUpdate: (UpdateRoleRequest) -> Unit,
    errorMessage: String? = null,
    isSaving: Boolean = false,
    existingNames: Set<String> = emptySet(),
) {
    // On compact windows usePlatformDefaultWidth becomes false, so the content can fill the whole
    // screen instead of taking the platform's dialog width.
    val fullScreen = LocalWindowSizeClass.current.isCompact
    // Back presses and taps outside the dialog are ignored while isSaving is true, so a save in
    // progress cannot be dismissed this way.
    Dialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = !fullScreen),
    ) {
        RoleEditorContent(
            initial,
            templates,
            onDismiss,
            onCreate,
            onUpdate,
            errorMessage,
            isSaving,
            existingNames,
        )
    }
}

/**
 * Renders the editor body without a Dialog wrapper. It expects the caller to hide it or update
 * errorMessage and isSaving after onCreate or onUpdate runs.
 */
@Composable
fun RoleEditorContent(
    initial: RoleDto?,
    templates: List<RoleDto>,
    onDismiss: () -> Unit,
    onCreate: (CreateRoleRequest) -> Unit,
    onUpdate: (UpdateRoleRequest) -> Unit,
    errorMessage: String? = null,
    isSaving: Boolean = false,
    existingNames: Set<String> = emptySet(),
) {
    // Any size class that is not expanded counts as compact here, while the dialog above checks
    // isCompact. On a medium window the layout is therefore the compact full-size one, but the
    // dialog keeps the platform width.
    val isCompact = !LocalWindowSizeClass.current.isExpanded
    val isEdit = initial != null

    // remember has no keys, so these fields are seeded only on first composition. A later change
    // to initial does not reset what the user typed.
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var description by remember { mutableStateOf(initial?.description.orEmpty()) }
    // Keeps only keys that Permission.fromKey resolves to an assignable permission. For example,
    // if initial holds ["a:read", "x:old"] and only the first resolves, the selection starts as
    // ["a:read"]. The dropped keys are then absent from any update sent.
    val selected = remember {
        (initial?.permissions ?: emptyList())
            .filter { Permission.fromKey(it)?.assignable == true }
            .toMutableStateList()
    }
    // The group-to-permissions map is built once and drives the order and contents of the checkbox
    // list.
    val catalog = remember { Permission.assignableByGroup() }
    // The name is trimmed and lowercased before the lookup, so "  Cajero " matches only if
    // existingNames holds "cajero" exactly. canSubmit then needs a non-blank, non-duplicate name
    // and at least one permission.
    val nameDuplicate = name.isNotBlank() &&
        name.trim().lowercase() in existingNames
    // Determinar cuando hay nombre legible para habilitar Guardar.
    val canSubmit = name.isNotBlank() && selected.isNotEmpty() && !nameDuplicate

    // Copies the state list with toList so the request holds a plain snapshot. The description is
    // sent trimmed and may be empty. This function does not check canSubmit; it relies on the
    // footer disabling the save button.
    fun submit() {
        val perms = selected.toList()
        if (isEdit) {
            onUpdate(UpdateRoleRequest(name.trim(), description.trim(), perms))
        } else {
            onCreate(CreateRoleRequest(name.trim(), description.trim(), perms))
        }
    }

    // Compact mode paints a full-size surface. Otherwise the layout is a rounded card capped at
    // 440dp wide and 640dp tall.
    Column(
        if (isCompact) {
            Modifier.fillMaxSize().background(PosPalette.Surface)
        } else {
            Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .background(PosPalette.Surface, RoundedCornerShape(12.dp))
                .heightIn(max = 640.dp)
        },
    ) {
        // The header title switches between edit and create wording based on whether initial was
        // given.
        EditorHeader(
            compact = isCompact,
            title = if (isEdit) "Editar rol" else "Nuevo rol",
            isSaving = isSaving,
            onDismiss = onDismiss,
        )

        // weight(1f) gives this middle column the leftover height, so only the form scrolls while
        // the header and footer stay fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isCompact) 16.dp else 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The field turns red through isError whenever the name matches an existing one.
                SmartTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Nombre del rol",
                    placeholder = "Ej: Supervisor de turno",
                    enabled = !isSaving,
                    isError = nameDuplicate,
                )
                // The inline warning appears only for the duplicate case. A blank name just leaves
                // Save disabled with no message.
                if (nameDuplicate) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = PosPalette.Error,
                        )
                        Text(
                            text = "Ya existe un rol con ese nombre.",
                            style = PosTypography.BodySmall.copy(color = PosPalette.Error),
                        )
                    }
                }
            }
            // The description is optional and never affects canSubmit.
            SmartTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = "Descripci\u00f3n (opcional)",
                placeholder = "\u00bfPara qu\u00e9 sirve este rol?",
                enabled = !isSaving,
            )

            // Copiar permisos.
            if (!isEdit && templates.isNotEmpty()) {
                // The picker is offered only when creating a role and at least one template
                // exists. Picking a template replaces the whole selection and filters out
                // unassignable keys, the same way the initial seed does.
                TemplatePicker(
                    templates = templates,
                    enabled = !isSaving,
                    onPick = { role ->
                        selected.clear()
                        selected.addAll(role.permissions.filter { Permission.fromKey(it)?.assignable == true })
                    },
                )
            }

            // The preset button below replaces the selection with every assignable key ending in
            // ":read". For example, "sales:read" is kept and "sales:write" is dropped. It rebuilds
            // the map with assignableByGroup instead of reusing catalog.
            Text(
                text = "\u00bfQu\u00e9 puede hacer este rol?",
                style = PosTypography.BodySmall.copy(color = PosPalette.TextSecondary),
            )
            // Preset: solo los permisos de lectura.
            AppButton(
                text = "Preset: Monitoreo (solo lectura)",
                onClick = {
                    selected.clear()
                    selected.addAll(
                        Permission.assignableByGroup().values.flatten().map { it.key }.filter { it.endsWith(":read") },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Ghost,
                enabled = !isSaving,
            )

            // Each group renders a tri-state header row followed by one indented row per
            // permission.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                catalog.forEach { (group, perms) ->
                    val keys = perms.map { it.key }
                    // The count covers only this group's keys. contains scans the list, so the
                    // cost grows with the group size times the selection size.
                    val selectedCount = keys.count { selected.contains(it) }
                    // The state is Off when no key is selected, On when all are, and Indeterminate
                    // otherwise. For example, 2 of 3 gives Indeterminate. An empty group hits the
                    // first branch and shows Off.
                    val state = if (selectedCount == 0) {
                        ToggleableState.Off
                    } else if (selectedCount == keys.size) {
                        ToggleableState.On
                    } else {
                        ToggleableState.Indeterminate
                    }
                    // Toggle masivo del modulo.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clicking an On group clears all its keys. Clicking an Off or
                        // Indeterminate group selects all of them.
                        TriStateCheckbox(
                            state = state,
                            onClick = {
                                if (state == ToggleableState.On) selected.removeAll(keys) else {
                                    // Removing the group's keys before adding them stops the list,
                                    // which allows repeats, from holding a key twice. Without
                                    // this, selectedCount could reach keys.size early or go above
                                    // it.
                                    selected.removeAll(keys); selected.addAll(keys)
                                }
                            },
                            enabled = !isSaving,
                            colors = CheckboxDefaults.colors(checkedColor = PosPalette.Primary),
                        )
                        Text(
                            text = group.label,
                            style = PosTypography.TitleSmall.copy(color = PosPalette.TextPrimary),
                        )
                    }
                    // Each row passes the new checked value back. Because checked mirrors
                    // contains, add only runs when the key is absent.
                    perms.forEach { p ->
                        PermissionRow(
                            permission = p,
                            checked = selected.contains(p.key),
                            enabled = !isSaving,
                        ) { enabled ->
                            if (enabled) selected.add(p.key) else selected.remove(p.key)
                        }
                    }
                }
            }

            // The caller's error shows at the bottom of the scrolling area, below the permission
            // list.
            if (errorMessage != null) {
                StatusChip(errorMessage, StatusTone.Error)
            }
        }

        // The save action is always submit; the footer decides when it is enabled.
        EditorFooter(
            compact = isCompact,
            isEdit = isEdit,
            canSubmit = canSubmit,
            isSaving = isSaving,
            onDismiss = onDismiss,
            onSave = ::submit,
        )
    }
}

/**
 * The compact header has a close icon, the title, a progress bar while saving and a divider. The
 * wide header shows the title and a ✕ text that can be clicked, with no progress bar.
 */
@Composable
private fun EditorHeader(
    compact: Boolean,
    title: String,
    isSaving: Boolean,
    onDismiss: () -> Unit,
) {
    if (compact) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 4.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing is disabled while saving, matching the dialog's dismiss rule.
            IconButton(onClick = onDismiss, enabled = !isSaving) {
                Icon(Icons.Outlined.Close, "Cancelar")
            }
            Text(
                text = title,
                style = PosTypography.TitleMedium.copy(color = PosPalette.TextPrimary),
            )
        }
        if (isSaving) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = PosPalette.Primary,
                trackColor = PosPalette.Track,
            )
        }
        HorizontalDivider(color = PosPalette.Border)
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 24.dp, end = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                style = PosTypography.TitleMedium.copy(color = PosPalette.TextPrimary),
            )
            // The text glyph acts as a close button with no ripple, because indication is null. It
            // is disabled while saving.
            Text(
                text = "\u2715",
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !isSaving,
                    onClick = onDismiss,
                ),
                style = PosTypography.TitleSmall.copy(color = PosPalette.TextSecondary),
            )
        }
    }
}

/**
 * The save label switches to "Guardando..." while saving. Save is enabled only when canSubmit is
 * true and no save is running, and Cancel is disabled during a save.
 */
@Composable
private fun EditorFooter(
    compact: Boolean,
    isEdit: Boolean,
    canSubmit: Boolean,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    val saveText = if (isSaving) "Guardando..." else "Guardar"
    if (compact) {
        // Only the compact layout draws a divider above the buttons, separating them from the
        // scrolling form.
        HorizontalDivider(color = PosPalette.Border)
    }
    DualButton(
        primaryText = saveText,
        onPrimary = onSave,
        modifier = Modifier.padding(if (compact) 16.dp else 24.dp),
        secondaryText = "Cancelar",
        onSecondary = onDismiss,
        primaryEnabled = canSubmit && !isSaving,
        secondaryEnabled = !isSaving,
        compact = compact,
    )
}

/**
 * The row shows a checkbox next to the permission's label and description. It is indented 24dp so
 * it sits under its group header.
 */
@Composable
private fun PermissionRow(
    permission: Permission,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onCheckedChange(it) },
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = PosPalette.Primary),
        )
        Column(Modifier.weight(1f)) {
            Text(
                text = permission.label,
                style = PosTypography.TitleSmall.copy(color = PosPalette.TextPrimary),
            )
            Text(
                text = permission.description,
                style = PosTypography.BodySmall.copy(color = PosPalette.TextSecondary),
            )
        }
    }
}

/**
 * expanded and label are local, un-keyed state. After a pick, the label keeps showing the copied
 * template's name even if the user later edits the selection.
 */
@Composable
private fun TemplatePicker(
    templates: List<RoleDto>,
    enabled: Boolean,
    onPick: (RoleDto) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    var label by remember { mutableStateOf("Empezar desde una plantilla") }
    Box {
        // The whole bordered row opens the menu, with no ripple. It cannot be clicked while
        // enabled is false.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, PosPalette.Border, RoundedCornerShape(8.dp))
                .background(PosPalette.Surface, RoundedCornerShape(8.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = { expanded = true },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                style = PosTypography.TitleSmall.copy(color = PosPalette.TextSecondary),
            )
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = PosPalette.TextSecondary,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing an item applies that template's permissions through onPick, updates the
            // label and closes the menu.
            templates.forEach { t ->
                DropdownMenuItem(
                    text = { Text("Copiar permisos de ${t.name}", style = PosTypography.TitleSmall) },
                    onClick = {
                        onPick(t)
                        label = "Copiado de ${t.name}"
                        expanded = false
                    },
                )
            }
        }
    }
}
