package com.brarolia.pos.roles.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.brarolia.pos.shared.api.dto.RoleDto

/** One row per role; each row can select or edit its role. */
internal fun LazyListScope.roleListItems(
    roles: List<RoleDto>,
    onSelect: (RoleDto) -> Unit,
    onEdit: (RoleDto) -> Unit
) {
    // Keyed by id so rows keep their state when roles move; duplicate ids make the lazy list
    // throw.
    items(roles, key = { it.id }) { role ->
        RoleRow(role, { onSelect(role) }, { onEdit(role) })
    }
}
