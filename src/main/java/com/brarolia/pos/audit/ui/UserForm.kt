/*
 * Compose forms for creating and editing a user, sharing a role picker and a button row. The
 * create form keeps its field text in remembered state and runs the email validator and password
 * policy only when Save is pressed. Typing in a field clears that field's error. The edit form
 * seeds its state from the dto, keyed by its id, and on submit sends only the fields that differ
 * from it. Both forms disable input while isSaving is true and show the caller's error string in a
 * banner. roleField never stores a selection itself; it hands the chosen id and name back to the
 * form.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.brarolia.pos.audit.ui.RoleDefaults.getDefaultRoles as defaultRoleOptions
import com.brarolia.pos.core.password.EmailValidator
import com.brarolia.pos.core.password.PasswordPolicy
import com.brarolia.pos.core.ui.components.StatusTone as BannerType
import com.brarolia.pos.core.ui.components.ButtonStyle as ButtonVariant
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ToggleSwitch as PosSwitch
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.StatusChip as StatusBanner
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.CreateUserRequest
import com.brarolia.pos.shared.api.dto.UpdateUserRequest
import com.brarolia.pos.shared.api.dto.UserDto

// Formularios de alta y edición de usuarios. El alta valida el email y la contraseña antes de enviar la
// solicitud; los errores externos llegan por el parámetro error y se muestran en un aviso.

// Formulario de alta: nombre, email, contraseña inicial y rol.
@Composable
fun createUserForm(
    onSubmit: (CreateUserRequest) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    isSaving: Boolean = false,
    roles: List<Pair<String, String>> = defaultRoleOptions(),
    isCompact: Boolean = false,
    emailValidator: EmailValidator = EmailValidator(),
    passwordPolicy: PasswordPolicy = PasswordPolicy(),
    initialName: String? = null,
) {
    // remember has no key, so initialName only seeds the field on first composition and a later
    // value is ignored.
    var nombre by remember { mutableStateOf(initialName.orEmpty()) }
    var email by remember { mutableStateOf("") }
    var contrasena by remember { mutableStateOf("") }
    var contrasenaVisible by remember { mutableStateOf(false) }
    // The first role is the default. An empty roles list leaves both id and name as empty strings.
    // Later changes to roles do not reset these values.
    var roleId by remember { mutableStateOf(roles.firstOrNull()?.first ?: "") }
    var roleName by remember { mutableStateOf(roles.firstOrNull()?.second ?: "") }
    // A null error means no message is shown. Only the submit handler sets these, and editing the
    // matching field clears them again.
    var errorEmail by remember { mutableStateOf<String?>(null) }
    var errorContrasena by remember { mutableStateOf<String?>(null) }

    // This only checks that fields are not blank; format rules wait for submit. For example, email
    // "x" enables Save, and pressing it sets errorEmail instead of sending.
    val canSubmit = nombre.isNotBlank() && email.isNotBlank() && contrasena.isNotBlank()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PosTextField(
            value = nombre,
            onValueChange = { nombre = it },
            modifier = Modifier.fillMaxWidth(),
            label = "Nombre",
            placeholder = "Nombre completo",
            enabled = !isSaving,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The change handler also clears errorEmail, so the red state goes away as soon as the
            // user edits and returns only on the next submit.
            PosTextField(
                value = email,
                onValueChange = { email = it; errorEmail = null },
                modifier = Modifier.fillMaxWidth(),
                label = "Correo electrónico",
                placeholder = "correo@negocio.com",
                enabled = !isSaving,
                isError = errorEmail != null,
            )
            // The validator's message is shown under the field, 4dp below it inside the inner
            // column.
            errorEmail?.let {
                Text(
                    text = it,
                    style = PosTypography.caption.copy(color = PosColors.Error),
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The password is masked unless contrasenaVisible is true. The trailing icon flips
            // that flag.
            PosTextField(
                value = contrasena,
                onValueChange = { contrasena = it; errorContrasena = null },
                modifier = Modifier.fillMaxWidth(),
                label = "Contraseña",
                placeholder = "Mínimo 8 caracteres, 1 mayúscula, 1 número",
                trailingIcon = {
                    IconButton(onClick = { contrasenaVisible = !contrasenaVisible }) {
                        // The icon shows the action the click will perform, so VisibilityOff
                        // appears while the text is visible.
                        Icon(
                            imageVector = if (contrasenaVisible) Icons.Default.VisibilityOff
                            else Icons.Default.Visibility,
                            contentDescription = if (contrasenaVisible) "Ocultar contraseña" else "Mostrar contraseña",
                            modifier = Modifier.size(20.dp),
                            tint = PosColors.TextSecondary,
                        )
                    }
                },
                enabled = !isSaving,
                isError = errorContrasena != null,
                visualTransformation = if (contrasenaVisible) VisualTransformation.None else PasswordVisualTransformation(),
            )
            errorContrasena?.let {
                Text(
                    text = it,
                    style = PosTypography.caption.copy(color = PosColors.Error),
                )
            }
        }
        // Both id and name are kept because the id goes into the request and the name is what the
        // picker displays.
        roleField(
            selectedName = roleName,
            roles = roles,
            enabled = !isSaving,
            onSelect = { id, name -> roleId = id; roleName = name },
        )
        // The caller's error is independent of the per-field errors and stays until the caller
        // passes null.
        if (error != null) {
            StatusBanner(error, BannerType.Error)
        }
        // Save needs the three required fields filled and no save in progress. While saving, the
        // label changes and both buttons are disabled.
        actionButtons(
            submitLabel = if (isSaving) "Guardando..." else "Guardar",
            submitEnabled = canSubmit && !isSaving,
            cancelEnabled = !isSaving,
            stacked = isCompact,
            onCancel = onCancel,
            onSubmit = {
                val emailResult = emailValidator.validate(email.trim())
                val passwordResult = passwordPolicy.validate(contrasena)
                errorEmail = emailResult
                errorContrasena = passwordResult
                if (emailResult == null && passwordResult == null) {
                    // Both validators run before the check, so both messages can appear at once.
                    // Name and email are trimmed, but the password is sent exactly as typed,
                    // matching what passwordPolicy checked.
                    onSubmit(CreateUserRequest(nombre.trim(), email.trim(), contrasena, roleId))
                }
            },
        )
    }
}

// Formulario de edición: nombre (editable), email (solo lectura), rol, última sesión opcional y activo/inactivo.
// Solo se envían los campos que cambiaron.
@Composable
fun editUserForm(
    dto: UserDto,
    onSubmit: (UpdateUserRequest) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    isNew: Boolean = false,
    error: String? = null,
    isSaving: Boolean = false,
    roles: List<Pair<String, String>> = defaultRoleOptions(),
    isCompact: Boolean = false,
    showLastLogin: Boolean = false,
) {
    // If the user's role id is missing from roles, the dto's own id and name are used so the
    // picker still shows the current role. Example: roles lacking "r9" yields ("r9",
    // dto.role.name).
    val currentRole = roles.find { it.first == dto.role.id } ?: (dto.role.id to dto.role.name)
    // Keyed by dto.id, so passing another user resets every field. A new dto with the same id
    // keeps the edited values.
    var nombre by remember(dto.id) { mutableStateOf(dto.name) }
    var activo by remember(dto.id) { mutableStateOf(dto.isActive) }
    var roleId by remember(dto.id) { mutableStateOf(currentRole.first) }
    var roleName by remember(dto.id) { mutableStateOf(currentRole.second) }

    // Only the name is required. Submitting with nothing changed sends a request whose three
    // fields are all null.
    val canSubmit = nombre.isNotBlank()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PosTextField(
            value = nombre,
            onValueChange = { nombre = it },
            modifier = Modifier.fillMaxWidth(),
            label = "Nombre",
            enabled = !isSaving,
        )
        // The email is shown disabled with a no-op change handler; this form cannot change it.
        PosTextField(
            value = dto.email,
            onValueChange = { },
            modifier = Modifier.fillMaxWidth(),
            label = "Correo electrónico",
            enabled = false,
        )
        roleField(
            selectedName = roleName,
            roles = roles,
            enabled = !isSaving,
            onSelect = { id, name -> roleId = id; roleName = name },
        )
        if (showLastLogin) {
            // A null lastLogin shows "Sin sesiones" rather than a date.
            val lastLogin = dto.lastLogin?.let { formatDate(it) } ?: "Sin sesiones"
            PosTextField(
                value = lastLogin,
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                label = "Última sesión",
                enabled = false,
            )
        }
        // When isNew is true the switch is hidden, activo keeps dto.isActive, and changedActive is
        // therefore null.
        if (!isNew) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the labels the remaining width, pushing the switch to the end
                // of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Cuenta activa",
                        style = PosTypography.body.copy(color = PosColors.TextPrimary),
                    )
                    Text(
                        text = "El usuario puede iniciar sesión",
                        style = PosTypography.caption.copy(color = PosColors.TextSecondary),
                    )
                }
                PosSwitch(
                    checked = activo,
                    onCheckedChange = { activo = it },
                    enabled = !isSaving,
                )
            }
        }
        if (error != null) {
            StatusBanner(error, BannerType.Error)
        }
        // Each field becomes null when equal to the dto. Example: dto.name "Ana" and typed "Ana  "
        // trims to "Ana", so no name is sent. The role is compared by id only.
        actionButtons(
            submitLabel = if (isSaving) "Guardando..." else "Guardar",
            submitEnabled = canSubmit && !isSaving,
            cancelEnabled = !isSaving,
            stacked = isCompact,
            onCancel = onCancel,
            onSubmit = {
                val changedName = nombre.trim().takeIf { it != dto.name }
                val changedRole = roleId.takeIf { it != dto.role.id }
                val changedActive = activo.takeIf { it != dto.isActive }
                onSubmit(UpdateUserRequest(changedName, changedRole, changedActive))
            },
        )
    }
}

// Selector de rol: campo con borde que abre un menú con los roles (id, nombre).
@Composable
private fun roleField(
    selectedName: String,
    roles: List<Pair<String, String>>,
    enabled: Boolean,
    onSelect: (String, String) -> Unit,
) {
    // Menu open state is local and unkeyed, and it starts closed.
    var expanded by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "Rol",
            style = PosTypography.caption.copy(color = PosColors.TextSecondary),
        )
        // The Box anchors the DropdownMenu to the bordered row, so the menu opens at that row.
        Box {
            // Clicking opens the menu only when enabled. indication = null removes the press
            // feedback, using its own remembered interaction source.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, PosColors.Border, RoundedCornerShape(8.dp))
                    .background(PosColors.Surface, RoundedCornerShape(8.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = enabled,
                        onClick = { expanded = true },
                    )
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text is the selectedName given by the caller and is not looked up in roles.
                Text(
                    text = selectedName,
                    style = PosTypography.body.copy(color = PosColors.TextPrimary),
                )
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = PosColors.TextSecondary,
                )
            }
            // Dismissing closes the menu without calling onSelect, so the selection stays
            // unchanged.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Each entry reports its id and name and then closes the menu. Roles are listed in
                // the given order, duplicates included.
                roles.forEach { (roleId, roleName) ->
                    DropdownMenuItem(
                        text = { Text(text = roleName, style = PosTypography.body) },
                        onClick = { onSelect(roleId, roleName); expanded = false },
                    )
                }
            }
        }
    }
}

// En modo apilado los botones ocupan todo el ancho y el principal va primero;
// si no, van en fila alineados a la derecha con Cancelar antes.
@Composable
private fun actionButtons(
    submitLabel: String,
    submitEnabled: Boolean,
    cancelEnabled: Boolean,
    stacked: Boolean,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    // In stacked mode Cancel uses the Ghost style; in the row it uses Secondary. Primary Save is
    // used in both.
    if (stacked) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PosButton(
                text = submitLabel,
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonVariant.Primary,
                enabled = submitEnabled,
            )
            PosButton(
                text = "Cancelar",
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonVariant.Ghost,
                enabled = cancelEnabled,
            )
        }
    } else {
        // spacedBy with Alignment.End packs both buttons against the right edge with 12dp between
        // them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
        ) {
            PosButton(
                text = "Cancelar",
                onClick = onCancel,
                style = ButtonVariant.Secondary,
                enabled = cancelEnabled,
            )
            PosButton(
                text = submitLabel,
                onClick = onSubmit,
                style = ButtonVariant.Primary,
                enabled = submitEnabled,
            )
        }
    }
}
