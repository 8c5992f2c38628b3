/*
 * Shows the user administration pane in one of three modes: a create form, an edit form for the
 * selected user, or a prompt asking for a selection. UsersScreen chooses the mode from its
 * parameters and fills it with the private header composables below. It holds no state of its own;
 * each action goes out through the onCreateUser, onUpdateUser and onCancel callbacks. The create
 * and edit modes share one layout: a fixed header, a divider, then a scrollable form area below
 * them.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.CreateUserRequest
import com.brarolia.pos.shared.api.dto.UpdateUserRequest
import com.brarolia.pos.shared.api.dto.UserDto

@Composable
fun UsersScreen(
    isCreating: Boolean,
    selectedUser: UserDto?,
    roles: List<Pair<String, String>>,
    currentRole: String,
    canManage: Boolean,
    onCreateUser: (CreateUserRequest) -> Unit,
    onUpdateUser: (UpdateUserRequest) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Branches are tested in order, so isCreating wins over a selection: with isCreating true and
    // a selectedUser set, the create form is shown and the selected user is ignored.
    when {
        isCreating -> {
            // The caller's modifier goes only on this outer column; the inner column starts from a
            // fresh Modifier so size and background from the caller are not applied twice.
            Column(modifier = modifier.fillMaxSize().background(EnaroPalette.Background)) {
                UsersTopBar()
                HorizontalDivider(color = EnaroPalette.Border)
                // weight(1f) gives this column the height left over after the header and divider,
                // and only this area scrolls, so the header stays in place while a long form
                // scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 26.dp, vertical = 22.dp)
                ) {
                    // The callbacks are passed through unchanged, so submitting or cancelling
                    // reaches the screen's caller directly.
                    createUserForm(
                        onSubmit = onCreateUser,
                        onCancel = onCancel,
                        isSaving = !canManage,
                        roles = roles
                    )
                }
            }
        }
        // selectedUser is a parameter, so Kotlin smart-casts it to non-null inside this branch and
        // it can be passed straight to UserCard and the edit form.
        selectedUser != null -> {
            Column(modifier = modifier.fillMaxSize().background(EnaroPalette.Background)) {
                // In edit mode the user's own card replaces the "Nuevo usuario" top bar; both
                // headers use the same 26/22 dp padding, so the content below lines up the same
                // way in either mode.
                UserCard(user = selectedUser)
                HorizontalDivider(color = EnaroPalette.Border)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 26.dp, vertical = 22.dp)
                ) {
                    // Both branches lock the form unless canManage and pass the same roles, so
                    // permission and role options match between create and edit.
                    editUserForm(
                        dto = selectedUser,
                        onSubmit = onUpdateUser,
                        onCancel = onCancel,
                        isSaving = !canManage,
                        roles = roles
                    )
                }
            }
        }
        else -> {
            // Shown when there is no create request and no selection; it takes the caller's
            // modifier and fills the whole pane.
            SelectUserPrompt(modifier = modifier)
        }
    }
}

@Composable
private fun SelectUserPrompt(modifier: Modifier = Modifier) {
    // Centring on both axes places the icon and the two texts in the middle of the empty pane.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(EnaroPalette.Background)
            .padding(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The icon is decorative and has no content description; the text below it carries the
        // message.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = EnaroPalette.Border
        )
        Text(
            text = "Selecciona un usuario",
            modifier = Modifier.padding(top = 8.dp),
            style = EnaroTypography.title.copy(color = EnaroPalette.Ink, fontWeight = FontWeight.Medium)
        )
        // Capping the width at 240 dp wraps the hint into short centred lines instead of one wide
        // line.
        Text(
            text = "Elige un usuario de la lista para ver y editar sus datos.",
            modifier = Modifier.padding(top = 4.dp).widthIn(max = 240.dp),
            textAlign = TextAlign.Center,
            style = EnaroTypography.body.copy(color = EnaroPalette.Carbon)
        )
    }
}

@Composable
private fun UserCard(user: UserDto) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar's selected state follows isActive, so active users show the same highlighted
        // avatar their status chip implies; 52 dp matches the icon box in UsersTopBar.
        initialAvatar(name = user.name, selected = user.isActive, size = 52.dp)
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = user.name,
                style = EnaroTypography.headline.copy(color = EnaroPalette.Ink, fontWeight = FontWeight.SemiBold)
            )
            Text(
                text = user.email,
                modifier = Modifier.padding(top = 2.dp),
                style = EnaroTypography.body.copy(color = EnaroPalette.Carbon)
            )
        }
        // Label and tone both come from isActive: true gives "Activo" with Success, false gives
        // "Inactivo" with Neutral.
        StatusChip(
            text = if (user.isActive) "Activo" else "Inactivo",
            tone = if (user.isActive) StatusTone.Success else StatusTone.Neutral
        )
    }
}

@Composable
private fun UsersTopBar() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clip and border use the same 10 dp rounded shape, so the filled background and its
        // outline share matching corners.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(EnaroPalette.SurfaceMuted)
                .border(1.dp, EnaroPalette.Border, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = EnaroPalette.Primary
            )
        }
        // weight(1f) lets the title column take all width left after the 52 dp icon box and the 14
        // dp gap.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = "Nuevo usuario",
                style = EnaroTypography.headline.copy(color = EnaroPalette.Ink, fontWeight = FontWeight.SemiBold)
            )
            Text(
                text = "Crea una cuenta para tu equipo",
                modifier = Modifier.padding(top = 2.dp),
                style = EnaroTypography.body.copy(color = EnaroPalette.Carbon)
            )
        }
    }
}
