/*
 * Shows a modal dialog for editing one user, with a title row and a close mark above a form built
 * by editUserForm. Saving and error display are driven from outside: the caller passes isSaving
 * and errorMessage down to the form and gets the built UpdateUserRequest back through onSave.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.shared.api.dto.UpdateUserRequest
import com.brarolia.pos.shared.api.dto.UserDto

/**
 * The caller must stop composing this dialog in onDismiss, because nothing here hides it on its
 * own. Each role in roles is a pair of strings handed unchanged to the form.
 */
@Composable
fun EditUserDialog(
    dto: UserDto,
    isSaving: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (UpdateUserRequest) -> Unit,


    errorMessage: String? = null,
    isEnabled: Boolean = false,
    roles: List<Pair<String, String>> = RoleDefaults.getDefaultRoles()
) {
    // Tapping outside, pressing back, the close mark and the form's cancel all lead to the same
    // onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters here. widthIn then fillMaxWidth makes the dialog fill the width
        // but stop at 400dp. The background goes before the scroll so the rounded white card stays
        // fixed while the content scrolls. Padding after the scroll makes the 24dp inset scroll
        // with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .background(EnaroPalette.White, RoundedCornerShape(12.dp))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Editar usuario",
                    style = EnaroTypography.getBodyTextStyle().copy(color = EnaroPalette.Carbon)
                )
                // Close button without a ripple indication
                Text(
                    text = "✕",
                    style = EnaroTypography.getCaptionTextStyle().copy(color = EnaroPalette.Steel),
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss
                    )
                )
            }
            // The dialog's onSave goes to the form as onSubmit, so the request is built by the
            // form, not here.
            editUserForm(
                dto = dto,
                onSubmit = onSave,
                onCancel = onDismiss,
                isSaving = isSaving,
                error = errorMessage,
                roles = roles
            )
        }
    }
}
