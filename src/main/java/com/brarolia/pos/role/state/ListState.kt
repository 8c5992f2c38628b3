/*
 * The role list is loading, failed with a message, or loaded with its roles.
 */
package com.brarolia.pos.role.state

import com.brarolia.pos.shared.api.dto.RoleDto

sealed class ListState {
    data object LoadingState : ListState()
    data class ErrorState(val message: String) : ListState()
    data class LoadedState(val roles: List<RoleDto>) : ListState()
}
