package com.brarolia.pos.role.state

import com.brarolia.pos.shared.api.dto.RoleDto

/**
 * The sealed hierarchy keeps the role list in exactly one state at a time.
 */
sealed class ListState {
    data object Loading : ListState()
    data class Error(val message: String) : ListState()
    data class RoleList(val roles: List<RoleDto>) : ListState()
}
