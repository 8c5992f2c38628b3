package com.brarolia.pos.roles.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.brarolia.pos.shared.api.dto.RoleDto

/** One selectable row per role; the row whose id matches [selectedRoleId] is marked. */
internal fun LazyListScope.selectableRoleListItems(
    roles: List<RoleDto>,
    selectedRoleId: String?,
    onSelect: (RoleDto) -> Unit
) {
    // Ids double as item keys and selection match, so duplicate ids would break keys and mark
    // several rows.
    items(roles, key = { it.id }) { role ->
        RoleSelectableItem(role, role.id == selectedRoleId, { onSelect(role) })
    }
}
