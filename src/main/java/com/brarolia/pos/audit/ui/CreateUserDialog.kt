/*
 * Shows a modal dialog for creating a user. The public composable wraps the private content in a
 * Compose Dialog, and the content draws a rounded card with a title row and a close glyph, then
 * hands field entry to createUserForm. Outside taps, back presses, the close glyph and the form's
 * cancel all lead to the same onDismiss callback, while the built CreateUserRequest reaches the
 * caller only through onSubmit.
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
import com.brarolia.pos.audit.ui.RoleDefaults.getDefaultRoles
import com.brarolia.pos.core.password.ConnectionHolder
import com.brarolia.pos.core.password.PasswordPolicy
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as TypographyTokens
import com.brarolia.pos.shared.api.dto.CreateUserRequest
import org.koin.compose.koinInject

/**
 * Diálogo para crear un usuario. Si no se pasan, las dependencias se obtienen de Koin.
 */
@Composable
fun CreateUserDialog(
    onDismiss: () -> Unit,
    onSubmit: (CreateUserRequest) -> Unit,
    name: String? = null,
    isActive: Boolean = false,
    roles: List<Pair<String, String>> = getDefaultRoles(),
    connectionHolder: ConnectionHolder = koinInject(),
    passwordPolicy: PasswordPolicy = koinInject()
) {
    // Dialog calls onDismissRequest on back press or a tap outside the card, so the caller's
    // onDismiss handles those as well.
    Dialog(onDismissRequest = onDismiss) {
        // Every argument is forwarded explicitly, so the content's own default values do not apply
        // on this path.
        CreateUserDialogContent(
            onDismiss = onDismiss,
            onSubmit = onSubmit,
            name = name,
            isActive = isActive,
            roles = roles,
            connectionHolder = connectionHolder,
            passwordPolicy = passwordPolicy
        )
    }
}

/**
 * Draws the card itself, apart from the Dialog window, so sizing and scrolling are set in one
 * place.
 */
@Composable
private fun CreateUserDialogContent(
    onDismiss: () -> Unit,
    onSubmit: (CreateUserRequest) -> Unit,
    name: String? = null,
    isActive: Boolean = false,
    roles: List<Pair<String, String>> = getDefaultRoles(),
    connectionHolder: ConnectionHolder = ConnectionHolder(),
    passwordPolicy: PasswordPolicy = PasswordPolicy()
) {
    // widthIn caps the card at 400dp and fillMaxWidth fills up to that cap. The background comes
    // before verticalScroll so the card stays put, and padding after it so the padding scrolls
    // with the content.
    Column(
        modifier = Modifier
            .widthIn(max = 400.dp)
            .fillMaxWidth()
            .background(PosPalette.White, RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // SpaceBetween pushes the title to the left edge and the close glyph to the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Nuevo usuario",
                style = TypographyTokens.getHeadlineTextStyle().copy(color = PosPalette.Carbon)
            )
            // indication = null removes the press ripple. The interaction source is remembered so
            // it survives recomposition.
            Text(
                text = "\u2715",
                style = TypographyTokens.getBodyTextStyle().copy(color = PosPalette.Steel),
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
            )
        }
        // connectionHolder is passed as the form's email validator, name becomes the form's
        // initial name, and the form's cancel maps to onDismiss.
        createUserForm(
            onSubmit = onSubmit,
            onCancel = onDismiss,
            roles = roles,
            emailValidator = connectionHolder,
            passwordPolicy = passwordPolicy,
            initialName = name
        )
    }
}
